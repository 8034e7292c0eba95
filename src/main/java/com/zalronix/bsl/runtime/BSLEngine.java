/*
 * Runs script-based trading robots against one shared BSLTradingBridge. attachRobot decodes a
 * script and runs it in a BSLInterpreter whose environment registerRobotBuiltInFunctions fills
 * with constants and functions; if that path throws, it falls back to BSLExecutor. It then calls
 * OnInit, stores the RobotInstance in activeRobots and schedules a 250 ms price poll. Each poll
 * that sees a new bid calls processTick, which refreshes account data, prices and changed inputs,
 * then calls OnTick while holding the bridge's monitor, with the bridge pointed at the robot's
 * symbol. The volatile autoTradingEnabled flag gates ticks, timers and order sends. User inputs
 * persist per robot and symbol in properties files.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.indicator.IndicatorContext;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.service.JournalService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import com.zalronix.bsl.editor.MQL4ToBSLConverter;
import com.zalronix.bsl.editor.MQL5ToBSLConverter;
import com.zalronix.controller.MainController;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Движок, запускающий торговых роботов BSL.
 */
public class BSLEngine {
    
    /**
     * The one engine every caller shares, created on the first getInstance call. The constructor
     * is private, so this field alone decides which scheduler, activeRobots map and listener list
     * the rest of the program sees.
     */
    private static BSLEngine instance;

    
    /**
     * Creates the engine the first time it is called and returns that same object on every later
     * call. Creating it also builds the two-thread scheduler, so the first call does more than a
     * field read.
     */
    public static BSLEngine getInstance() {
        if (instance == null) {
            instance = new BSLEngine();
        }
        return instance;
    }

    
    // ConcurrentHashMap: робот может отсоединиться (detach), пока другой поток читает
    private Map<String, RobotInstance> activeRobots = new ConcurrentHashMap<>();

    
    /**
     * Shared by every robot's 250 ms price poll and by every OnTimer schedule from EventSetTimer
     * and EventSetMillisecondTimer. It has two threads, so tasks of different robots can run at
     * the same time; that is why OnTick, OnTimer and the diagnostic order loop all synchronize on
     * the bridge object. shutdown and shutdownWithoutDeinit stop it, and this class never creates
     * another one.
     */
    private ScheduledExecutorService tickScheduler;

    
    /**
     * Receives the event strings INIT_FAILED, ATTACHED, DETACHED, PAUSED and RESUMED, in
     * registration order, on whatever thread triggered the event. It is a plain list, so a
     * listener added twice is called twice and removeListener drops only one of the copies.
     */
    private List<RobotEventListener> listeners = new ArrayList<>();

    
    // Время последней отправки ордера по символу (для ограничения частоты ордеров)
    private final ConcurrentHashMap<String, Long> lastOrderSendTime = new ConcurrentHashMap<>();

    /**
     * OrderSend builds a key from symbol, order type and magic number, for example "EURUSD_0_7". A
     * send whose key was recorded less than 1000 ms earlier returns -2 without reaching the
     * bridge. Example: a first send at 10 000 ms and a repeat at 10 600 ms gives a difference of
     * 600, so the repeat is suppressed; at 11 000 ms the difference equals 1000, which is not
     * below the limit, so it goes through. Keys are overwritten, never removed.
     */
    private static final long ORDER_SEND_MIN_INTERVAL_MS = 1000;

 // минимум 1 сек между ордерами
    
    // Флаг торговых операций
    private volatile boolean autoTradingEnabled = false;

    /**
     * Last account snapshot kept for the Account* built-ins, which read it when the bridge reports
     * exactly 0.0. processTick refreshes all five fields together, but only when balance, equity
     * or free margin is above zero, so an all-zero reading from a disconnected bridge never
     * overwrites the cache. The fields are volatile so the scheduler threads see each write, but
     * the five are not published as one unit.
     */
    private volatile double cachedBalance = 0.0;

    private volatile double cachedEquity = 0.0;

    private volatile double cachedFreeMargin = 0.0;

    private volatile double cachedMargin = 0.0;

    private volatile double cachedProfit = 0.0;

    
    /**
     * Overwrites all five cached values unconditionally, zeros included. The only filter is the
     * one processTick applies before calling it, so any outside caller can put zeros in the cache.
     */
    public void updateAccountData(double balance, double equity, double freeMargin, double margin, double profit) {
        this.cachedBalance = balance;
        this.cachedEquity = equity;
        this.cachedFreeMargin = freeMargin;
        this.cachedMargin = margin;
        this.cachedProfit = profit;
    }

    
    /**
     * Plain reads of the volatile cache. Reading balance and then equity can mix two snapshots if
     * processTick updates in between.
     */
    public double getCachedBalance() { return cachedBalance; }

    public double getCachedEquity() { return cachedEquity; }

    public double getCachedFreeMargin() { return cachedFreeMargin; }

    public double getCachedMargin() { return cachedMargin; }

    public double getCachedProfit() { return cachedProfit; }

    
    /**
     * RobotInstance
     * Represents single running robot on specific symbol
     */
    public static class RobotInstance {
        /**
         * Taken from the first eight characters of a random UUID string, so it consists of hex
         * digits. It is the key in activeRobots and the value attachRobot returns; getRobot,
         * detachRobot, pauseRobot and updateRobotInputs all look robots up by it.
         */
        public String      id;
        /**
         * The file name with every ".bsl" and ".bse" removed wherever they occur, not just at the
         * end. For example "Grid.bsl" becomes "Grid" and "a.bsl.bak" becomes "a.bak". This name,
         * together with the symbol, picks the settings file on disk, so renaming a script loses
         * its saved inputs.
         */
        public String      robotName;
        public String      symbol;
        /**
         * When null, the robot takes candles from setCandleDataForSymbol for any timeframe. When
         * set, the robot ignores candles loaded for any other timeframe, including the
         * two-argument overload, which passes null.
         */
        public String      timeframe;
        public File        sourceFile;
        /**
         * Built before parsing so that both the interpreter and the executor paths share it. The
         * built-ins capture it for the direction, live-trading and alert checks, and the price
         * poll and updatePrice write the latest bid, ask, high and low into it.
         */
        public BSLContext  context;
        /**
         * Set only when the interpreter path failed; it then parses the same source text and
         * receives OnInit, OnTick and OnDeinit. Robots using it get no OnTimer calls and no
         * per-tick Ask/Bid/Point/Digits refresh.
         */
        public BSLExecutor executor;
        /**
         * Holds the AST program and the environment built by registerRobotBuiltInFunctions. It can
         * already be assigned when a later step of the interpreter path throws, so callers check
         * useInterpreter rather than nulls to choose the engine.
         */
        public BSLInterpreter interpreter;
        /**
         * Set to true only after parsing, built-in registration, program execution and the
         * disk-input lookup have all succeeded. Every dispatch point (OnInit, OnTick, OnDeinit,
         * OnTimer, input application, price refresh) tests this flag first.
         */
        public boolean     useInterpreter = false;
        
        /**
         * The caller's settings object, stored without copying. applyUserInputs and
         * updateRobotInputs write into settings.inputs, so the map the caller passed to
         * attachRobot changes as inputs are edited.
         */
        public RobotSettings  settings;
        /**
         * Only RUNNING lets the poll, processTick, timers and IsStopped treat the robot as live.
         * attachRobot moves it from INITIALIZING to RUNNING or ERROR; pauseRobot, stopAutoTrading,
         * ExpertRemove, the broker permission update and detachRobot change it later.
         */
        public RobotState     state = RobotState.STOPPED;
        public long           startTime;
        /**
         * Incremented once per processTick call that passes the RUNNING and Auto Trading gate,
         * before OnTick runs. It drives the log cadence: tick 1 and every 50th to the file, tick 1
         * and every 100th to the console account line, and ticks 1 to 5 plus every 200th for the
         * order diagnostics.
         */
        public int            tickCount = 0;
        public String         lastError;
        /**
         * Starts empty for each robot and gets candles only through setCandleData or
         * setCandleDataForSymbol. Every candle, bar-count and indicator built-in reads from it, so
         * a robot whose chart never supplies candles sees the calculator's empty-data results.
         */
        public BSLRobotIndicatorCalculator indicatorCalc = new BSLRobotIndicatorCalculator();
        
        public int    totalOrders = 0;
        public double totalProfit = 0;
        /**
         * Starts at 0, so the first positive bid always counts as a change. It is updated before
         * OnTick runs, so an OnTick that throws is not retried at the same price.
         */
        public double lastProcessedBid = 0;
        /**
         * The inputs that applyUserInputs writes into the interpreter. It is filled from the
         * caller's settings or the disk file at attach time, and updateRobotInputs replaces it
         * with a fresh copy; it stays null when neither source had any entries.
         */
        public java.util.Map<String, Object> savedUserInputs = null;  // saved input override
        /**
         * Volatile because updateRobotInputs runs on the caller's thread while processTick reads
         * it on a scheduler thread. applyUserInputs does nothing unless this is set, and it clears
         * the flag only when there is a non-empty map to apply.
         */
        public volatile boolean inputsDirty = false;  // true = user ubah input
        
        /**
         * Handle for the 250 ms price poll. detachRobot and shutdownWithoutDeinit cancel it with
         * cancel(false), so an OnTick already running finishes, while a run that is still queued
         * sees the non-RUNNING state and returns.
         */
        public transient java.util.concurrent.ScheduledFuture<?> tickFuture;
        /**
         * Handle for the OnTimer schedule created by EventSetTimer or EventSetMillisecondTimer.
         * There is one slot per robot, so starting either timer cancels the other.
         */
        public transient java.util.concurrent.ScheduledFuture<?> timerFuture;
        /**
         * Typed Object and never assigned in this class. Built-ins such as Comment, ObjectCreate,
         * ObjectDelete, ObjectSet and ChartRedraw, and detachRobot's cleanup, act only when it
         * holds a SimpleChartController; ChartID returns its hashCode.
         */
        public transient Object chartController;
        /**
         * Returned as is by IndicatorCounted; nothing in this class changes it after the initial
         * 0.
         */
        public int indicatorCounted = 0;  // Track barsCalculated (indicatorCounted)
        /**
         * Null unless set elsewhere. Every SetIndex*, Indicator* and SetLevelValue built-in checks
         * it and, when it is null, returns its usual result without storing anything.
         */
        public IndicatorContext indicatorContext = null;  // indicator state
    }

    
    /**
     * Состояние робота
     */
    public enum RobotState {
        /**
         * STOPPED is the state after detach, ExpertRemove or a broker disable; a robot left in
         * activeRobots in this state keeps its poll task, but the task returns immediately.
         */
        STOPPED,    // Остановлен
        /**
         * Held only while attachRobot parses and runs OnInit, before the robot is put in
         * activeRobots, so map lookups never see it.
         */
        INITIALIZING, // Инициализация
        /**
         * The only state in which the poll, processTick, OnTimer and the IsStopped built-in let
         * the script act, and it still also needs autoTradingEnabled.
         */
        RUNNING,    // Работает
        /**
         * Set by pauseRobot and stopAutoTrading. resumeRobot and startAutoTrading move PAUSED
         * robots, and only those, back to RUNNING.
         */
        PAUSED,     // Пауза
        /**
         * Assigned when OnInit fails, but such an instance is never added to activeRobots, so it
         * is seen only by the INIT_FAILED listeners.
         */
        ERROR       // Ошибка
    }

    
    /**
     * Настройки робота
     */
    public static class RobotSettings {
        /**
         * Passed to BSLContext together with the whole settings object. OrderSend, the CTrade
         * order functions and IsTradeAllowed block trading through context.isLiveTradingAllowed().
         */
        public boolean allowLiveTrading = true;     // Разрешить реальную торговлю
        public boolean allowDllImports = false;     // Разрешить DLL (для совместимости)
        public boolean enableAlerts = true;         // Включить алерты
        /**
         * Stored with the settings given to BSLContext and printed at attach. The OrderSend and
         * CTrade direction gates call context.canOpenBuy() and canOpenSell().
         */
        public String positionMode = "Long & Short"; // Режим позиций
        /**
         * A LinkedHashMap, so the attach log and getAttachedRobotInputsJson list keys in insertion
         * order. updateRobotInputs clears and refills this same map rather than replacing it.
         */
        public Map<String, Object> inputs = new LinkedHashMap<>();  // Входные параметры
    }

    
    /**
     * Слушатель событий робота
     */
    public interface RobotEventListener {
        /**
         * Called synchronously on the thread that changed the robot. An exception thrown here is
         * caught and logged per listener, so one failing listener does not stop the others.
         */
        void onRobotEvent(RobotInstance robot, String event);
    }

    
    /**
     * Runs once, through getInstance. The scheduler is created here and lives until shutdown or
     * shutdownWithoutDeinit.
     */
    private BSLEngine() {
        // Пул из двух потоков планировщика
        tickScheduler = Executors.newScheduledThreadPool(2);
        System.out.println("✅ BSL Engine initialized");
    }

    
    /**
     * Установить робота на график
     * @return ID установленного робота или null при ошибке
     */
    public String attachRobot(File sourceFile, String symbol, RobotSettings settings) {
        // Same as the four-argument form with a null timeframe, so the robot accepts candles from
        // any timeframe.
        return attachRobot(sourceFile, symbol, null, settings);
    }

    
    /**
     * Установить робота на график с таймфреймом
     * @param timeframe Таймфрейм для работы (напр. "H1", "M15"), null=любой
     * @return ID установленного робота или null при ошибке
     */
    public String attachRobot(File sourceFile, String symbol, String timeframe, RobotSettings settings) {
        // The id is created before the try block so it exists even if setup fails. A null return,
        // not an exception, tells the caller that attaching failed.
        String robotId = UUID.randomUUID().toString().substring(0, 8);
        
        // Every failure inside, including a null settings object (its first dereference is in the
        // log lines) or an unreadable file, ends in the outer catch, which logs to the journal and
        // returns null.
        try {
            // Логируем, что именно передаём в context
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("🤖 ATTACHING ROBOT: " + sourceFile.getName());
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Timeframe: " + (timeframe != null ? timeframe : "ANY"));
            System.out.println("   Allow Trading: " + settings.allowLiveTrading);
            System.out.println("   Position Mode: " + settings.positionMode);
            // Only logged here. A null inputs map is still handed to the context, and the
            // interpreter path later skips inputs because of its own null checks.
            if (settings.inputs == null) {
                System.out.println("   ⚠️ INPUTS: NULL!");
            } else if (settings.inputs.isEmpty()) {
                System.out.println("   ⚠️ INPUTS: EMPTY (0 entries) - user settings NOT passed!");
            } else {
                System.out.println("   📌 INPUTS: " + settings.inputs.size() + " entries:");
                for (Map.Entry<String, Object> entry : settings.inputs.entrySet()) {
                    System.out.println("      " + entry.getKey() + " = " + entry.getValue() + " (" + 
                        (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null") + ")");
                }
            }
            System.out.println("═══════════════════════════════════════════════════════");
            
            // Создаём экземпляр робота
            RobotInstance instance = new RobotInstance();
            instance.id = robotId;
            // Computed once. It names the robot in logs and the journal, is passed to the parser,
            // and together with the symbol selects the settings file.
            instance.robotName = sourceFile.getName().replace(".bsl", "").replace(".bse", "");
            instance.symbol = symbol;
            instance.timeframe = timeframe;
            instance.sourceFile = sourceFile;
            instance.settings = settings;
            instance.state = RobotState.INITIALIZING;
            instance.startTime = System.currentTimeMillis();
            
            // Чтение файла с определением UTF-16 по BOM
            String sourceCode;
            // The inner catch retries with the platform's default charset, so only a failure of
            // that second read reaches the outer catch.
            try {
                byte[] bytes = Files.readAllBytes(sourceFile.toPath());
                String decoded;
                // UTF-16 LE BOM: 0xFF 0xFE
                if (bytes.length >= 2 && bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE) {
                    // StandardCharsets.UTF_16 reads the byte-order mark itself and chooses little-
                    // or big-endian from it, so both BOM branches can use the same decoder; they
                    // differ only in which leading bytes they test.
                    decoded = new String(bytes, StandardCharsets.UTF_16);
                    System.out.println("📄 File encoding: UTF-16 (auto-detected)");
                // UTF-16 BE BOM: 0xFE 0xFF
                } else if (bytes.length >= 2 && bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF) {
                    decoded = new String(bytes, StandardCharsets.UTF_16);
                    System.out.println("📄 File encoding: UTF-16 (auto-detected)");
                } else {
                    // Any file without a UTF-16 BOM is read as UTF-8. A UTF-8 byte-order mark is
                    // not stripped and stays as the first character of the source passed to the
                    // lexer.
                    decoded = new String(bytes, StandardCharsets.UTF_8);
                }
                // Убираем нулевые символы
                sourceCode = decoded.replace("\0", "");
            } catch (Exception readEx) {
                // Fallback на стандартное чтение
                sourceCode = new String(Files.readAllBytes(sourceFile.toPath()));
            }
            
            // Создаём упрощённый контекст (нужен для инпутов и состояния робота)
            instance.context = new BSLContext(symbol, settings);
            // The context gets the inputs from the start, for both engines. The interpreter path
            // additionally defines them as globals through applyUserInputs after the program runs.
            instance.context.setInputs(settings.inputs);
            
            // Пробуем полный интерпретатор, при ошибке — BSLExecutor
            boolean usedInterpreter = false;
            // Every exception from lexing through the first input application lands in the catch
            // below. usedInterpreter stays false unless the failure happened after it was set, and
            // a false value sends the same text to BSLExecutor.
            try {
                System.out.println("📍 Parsing BSL code with full parser...");
                BSLLexer lexer = new BSLLexer(sourceCode);
                List tokens = lexer.tokenize();
                BSLParser parser = new BSLParser(tokens, instance.robotName);
                BSLASTNodes.ProgramNode program = parser.parse();
                
                BSLEnvironment env = new BSLEnvironment();
                
                // Подключаем торговый контекст
                BSLTradingBridge tradingBridge = BSLTradingBridge.getInstance();
                // Points the shared bridge at this symbol so that registerRobotBuiltInFunctions
                // reads Point, Digits, Period and Bars for this robot when it seeds the globals.
                tradingBridge.setCurrentSymbol(symbol);
                env.setTradingContext(tradingBridge);
                
                // Регистрируем торговые функции через централизованный метод
                registerRobotBuiltInFunctions(env, tradingBridge, instance.context, instance);
                
                // Running the program once defines its functions and globals, including any
                // declared input defaults, before OnInit exists to be called. User inputs are
                // applied afterwards, so they overwrite those script defaults.
                instance.interpreter = new BSLInterpreter(env);
                // Выполняем AST, чтобы зарегистрировать функции ДО вызова OnInit
                instance.interpreter.execute(program);
                
                // Сохраняем пользовательские inputs из настроек
                if (settings.inputs != null && !settings.inputs.isEmpty()) {
                    // Caller-supplied inputs take priority. They are copied into savedUserInputs
                    // so that later edits to settings.inputs do not change what applyUserInputs
                    // reapplies on every dirty tick.
                    System.out.println("📌 Applying " + settings.inputs.size() + " user input parameter(s):");
                    instance.savedUserInputs = new LinkedHashMap<>(settings.inputs);
                }
                
                // Если inputs пустые — загружаем сохранённые с диска
                if ((instance.savedUserInputs == null || instance.savedUserInputs.isEmpty())) {
                    // The disk copy is used only when the caller passed nothing. The file is keyed
                    // by sanitized robot name and symbol, so the same script on another symbol
                    // restores its own set.
                    Map<String, Object> saved = loadRobotInputsFromDisk(instance.robotName, symbol);
                    if (saved != null && !saved.isEmpty()) {
                        instance.savedUserInputs = new LinkedHashMap<>(saved);
                        System.out.println("📂 Restored " + saved.size() + " saved inputs from disk");
                    }
                }
                
                // Marks the interpreter as the engine before inputs are applied; from here on
                // every dispatch goes to instance.interpreter rather than the executor.
                instance.useInterpreter = true;
                usedInterpreter = true;
                
                // Inputs применяются и здесь, и повторно после OnInit()
                if (instance.savedUserInputs != null && !instance.savedUserInputs.isEmpty()) {
                    // applyUserInputs returns at once when this flag is false, so it must be set
                    // before the call. The call clears it again after defining the globals.
                    instance.inputsDirty = true;
                    applyUserInputs(instance);
                }
                
                System.out.println("✅ BSLInterpreter ready - full language support with ALL trading functions");
            } catch (Exception interpEx) {
                // The exception is printed but not saved in lastError. The robot continues on the
                // executor path, which does not get the built-in function table built above.
                System.out.println("⚠️ BSLInterpreter failed (" + interpEx.getMessage() + "), falling back to BSLExecutor");
                interpEx.printStackTrace();
                // usedInterpreter remains false → fallback to BSLExecutor
            }
            
            if (!usedInterpreter) {
                // BSLExecutor parses the same decoded text. Its parse failure is not caught here
                // and ends in the outer catch, so the attach returns null.
                instance.executor = new BSLExecutor(instance.context);
                instance.executor.parse(sourceCode);
            }
            
            // Вызываем OnInit(): при ненулевом результате робот не запускается
            System.out.println("📍 Calling OnInit()...");
            // A numeric OnInit result is the init code; a void OnInit counts as success. An
            // exception thrown by OnInit fails the start, as BSLExecutor's -1 does.
            int initResult = 0; // по умолчанию успех (нет OnInit или вернул 0)
            // OnInit runs synchronously on the caller's thread before any tick task exists, so it
            // cannot overlap with OnTick of this robot.
            try {
                if (instance.useInterpreter) {
                    // A null or non-numeric result, such as from a void OnInit, leaves initResult
                    // at 0, which means success. Returning INIT_FAILED, defined as 1, makes
                    // initResult 1 and stops the start.
                    BSLValue initValue = instance.interpreter.callOnInit();
                    if (initValue != null && initValue.isNumeric()) initResult = initValue.asInt();
                } else {
                    initResult = instance.executor.callOnInit();
                }
            } catch (Exception initEx) {
                System.out.println("⚠️ OnInit error: " + initEx.getMessage());
                // An exception thrown by either engine counts as a failed init, with the code -1
                // recorded in lastError and in the journal.
                initResult = -1;
            }
            
            // Проверяем результат инициализации
            if (initResult != 0) {
                // OnInit вернул ошибку — НЕ запускаем тики
                instance.state = RobotState.ERROR;
                // The failed instance was never put in activeRobots and has no tick task, so after
                // the null return it is reachable only through the INIT_FAILED listeners.
                instance.lastError = "OnInit() returned " + initResult;
                System.err.println("❌ OnInit() failed: " + initResult);
                JournalService.getInstance().logRobotError(symbol, instance.robotName, 
                    "OnInit() returned " + initResult);
                notifyListeners(instance, "INIT_FAILED");
                return null;
            }
            System.out.println("✅ OnInit() successful");
            
            // Применяем user inputs ПОСЛЕ OnInit(), который может переопределить значения
            instance.inputsDirty = true;
            // The flag is set again because the first application cleared it, and OnInit may have
            // assigned the input globals; reapplying restores the user's values. When
            // savedUserInputs is empty the flag simply stays set, and applyUserInputs keeps
            // returning at its empty-map check.
            if (instance.savedUserInputs != null && !instance.savedUserInputs.isEmpty()) {
                System.out.println("📌 Re-applying user inputs after OnInit:");
                applyUserInputs(instance);
            }
            
            // Set before the robot is registered and scheduled, so the first poll 250 ms later can
            // already call OnTick. It still waits for autoTradingEnabled, which attach does not
            // change.
            instance.state = RobotState.RUNNING;
            
            // Добавляем в список активных роботов
            activeRobots.put(robotId, instance);
            
            // Запускаем тики для OnTick()
            startTickProcessing(instance);
            
            // Уведомляем слушателей
            notifyListeners(instance, "ATTACHED");
            
            System.out.println("✅ Robot attached successfully. ID: " + robotId);
            // Reached only after OnInit succeeded, the robot was registered and its poll was
            // scheduled; the journal therefore records a start only for robots that will receive
            // ticks.
            JournalService.getInstance().logRobotStarted(symbol, instance.robotName);
            
            // This id is the handle for detachRobot, pauseRobot, resumeRobot, updateRobotInputs
            // and setCandleData.
            return robotId;
            
        } catch (Exception e) {
            System.err.println("❌ Failed to attach robot: " + e.getMessage());
            // Only ".bsl" is stripped here, so a ".bse" robot is logged under its full file name;
            // instance.robotName cannot be used because the instance may not exist yet.
            JournalService.getInstance().logRobotError(symbol, sourceFile.getName().replace(".bsl", ""), e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    
    /**
     * An unknown or already detached id only prints a warning, so calling this twice is harmless.
     */
    public void detachRobot(String robotId) {
        // Looked up before anything else; a robot already removed by shutdownWithoutDeinit is not
        // found and gets no OnDeinit.
        RobotInstance instance = activeRobots.get(robotId);
        if (instance == null) {
            System.err.println("⚠️ Robot not found: " + robotId);
            return;
        }
        
        try {
            System.out.println("🛑 Detaching robot: " + instance.robotName);
            
            // Сначала вызываем OnDeinit() ДО остановки циклов
            try {
                // OnDeinit runs while the robot is still in the map and before its tasks are
                // cancelled, with reason 0. Any exception it throws is swallowed so the detach
                // always continues.
                if (instance.useInterpreter && instance.interpreter != null) {
                    instance.interpreter.callOnDeinit(0);
                } else if (instance.executor != null) {
                    instance.executor.callOnDeinit(0);
                }
            } catch (Exception deinitEx) {
            }
            
            // Останавливаем таймеры
            instance.state = RobotState.STOPPED;
            
            // Останавливаем scheduled tasks
            if (instance.tickFuture != null) {
                // cancel(false) does not interrupt an OnTick that is running; that call may finish
                // after OnDeinit. A queued run sees STOPPED and returns without calling OnTick.
                instance.tickFuture.cancel(false);
                instance.tickFuture = null;
            }
            // Cancels any OnTimer schedule the script started with EventSetTimer or
            // EventSetMillisecondTimer.
            if (instance.timerFuture != null) {
                instance.timerFuture.cancel(false);
                instance.timerFuture = null;
            }
            
            // Удаляем из активных ТОЛЬКО после OnDeinit()
            activeRobots.remove(robotId);
            
            // Очищаем локальные отложенные ордера
            try {
                // Only the detached robot's symbol is cleared; robots on other symbols keep theirs.
                BSLTradingBridge.getInstance().clearLocalPendingOrders(instance.symbol);
            } catch (Exception e) {}
            
            // Очищаем объекты робота на графике
            if (instance.chartController instanceof SimpleChartController) {
                // The chart controller's objects are cleared through Platform.runLater because
                // chart methods touch JavaFX nodes; the clearing happens after this method
                // returns.
                SimpleChartController sc = 
                    (SimpleChartController) instance.chartController;
                Platform.runLater(() -> sc.clearRobotObjects());
            }
            
            // Уведомляем слушателей
            notifyListeners(instance, "DETACHED");
            
            // Listeners have been told DETACHED before the console and journal lines are written;
            // the journal reason is always "Manual removal", whichever caller detached the robot.
            System.out.println("✅ Robot detached: " + instance.robotName);
            JournalService.getInstance().logRobotStopped(instance.symbol, instance.robotName, "Manual removal");
            
        } catch (Exception e) {
            // Any exception from listeners-free steps ends here. Because the map removal happens
            // before most later steps, a failure after it still leaves the robot out of
            // activeRobots.
            System.err.println("❌ Error detaching robot: " + e.getMessage());
        }
    }

    
    /**
     * Установить свечные данные для робота
     * @param robotId ID робота
     * @param candles Список свечей для расчета индикаторов
     */
    public void setCandleData(String robotId, List<OhlcData> candles) {
        // An unknown id is ignored silently. The list is handed to the calculator as given, so the
        // caller must not reuse or mutate it for another robot.
        RobotInstance robot = activeRobots.get(robotId);
        if (robot != null && robot.indicatorCalc != null) {
            robot.indicatorCalc.setCandles(candles);
        }
    }

    
    /**
     * Установить свечные данные для всех роботов данного символа и таймфрейма
     * @param symbol Символ графика
     * @param timeframe Таймфрейм загруженных свечей (напр. "H1")
     * @param candles Список свечей
     */
    public void setCandleDataForSymbol(String symbol, String timeframe, List<OhlcData> candles) {
        // Reaches robots in every state, including paused ones. Example: a robot with timeframe
        // "H1" on EURUSD takes candles for ("EURUSD","H1") and skips ("EURUSD","M15"); a robot
        // with no timeframe takes both, and whichever call comes last wins.
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.symbol.equals(symbol)) {
                // Если у робота задан таймфрейм — передаём данные ТОЛЬКО если таймфрейм совпадает
                if (robot.timeframe != null && !robot.timeframe.equals(timeframe)) {
                    continue; // Пропускаем — таймфрейм не совпадает
                }
                if (robot.indicatorCalc != null) {
                    robot.indicatorCalc.setCandles(candles);
                }
            }
        }
    }

    
    /**
     * Передаёт данные роботам символа с таймфреймом null
     */
    public void setCandleDataForSymbol(String symbol, List<OhlcData> candles) {
        // With null as the timeframe, any robot that has a timeframe compares it to null and is
        // skipped, so only robots with no timeframe receive these candles.
        setCandleDataForSymbol(symbol, null, candles);
    }

    
    /**
     * запуск тик-обработки
     */
    private void startTickProcessing(RobotInstance instance) {
        // Опрос кеша цен каждые 250 мс
        instance.tickFuture = tickScheduler.scheduleAtFixedRate(() -> {
            // Checked on every 250 ms run, even while paused or with Auto Trading off. The task
            // keeps running and simply returns, so resuming needs no rescheduling. With a fixed
            // rate, a run that takes longer than 250 ms delays the following runs; two runs of the
            // same task never overlap.
            if (!autoTradingEnabled || instance.state != RobotState.RUNNING) {
                return;
            }
            try {
                // Получаем текущую цену
                TradingIntegrationManager.PriceTick tick = 
                    TradingIntegrationManager.getInstance()
                        .getLastTickFromCache(instance.symbol);
                
                // The !(bid > 0) form also rejects NaN, because every comparison with NaN is
                // false; a missing tick or a non-positive bid skips this cycle without touching
                // lastProcessedBid.
                if (tick == null || !(tick.bid > 0)) {
                    return;
                }
                
                // Обрабатываем только если цена ИЗМЕНИЛАСЬ
                double epsilon = 0.0000001; // минимальное изменение для детекции нового тика
                // Only the bid is compared. Example: last 1.10000 and new 1.10000005 differ by
                // 5e-8, which is below 1e-7, so the cycle is skipped; 1.10001 is processed. A tick
                // in which only the ask moved therefore does not run OnTick.
                if (Math.abs(tick.bid - instance.lastProcessedBid) < epsilon) {
                    return; // цена не изменилась — пропускаем
                }
                // Stored before OnTick runs, so if OnTick throws, the same price is not processed
                // again on the next cycle.
                instance.lastProcessedBid = tick.bid;
                
                // Используем high/low тика если доступны, иначе bid
                double high = tick.high != null ? tick.high : tick.bid;
                // high and low are boxed values that may be null. When missing, the bid stands in,
                // so the context's high and low then equal the bid for this tick.
                double low = tick.low != null ? tick.low : tick.bid;
                
                // Обновляем контекст робота
                instance.context.updatePrice(
                    tick.bid, tick.ask,
                    high, low
                );
                
                // Вызываем OnTick()
                processTick(instance);
                
            } catch (Exception e) {
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
    }

    
    /**
     * Обработать один тик (вызвать OnTick алгоритма)
     */
    public void processTick(RobotInstance instance) {
        // Public and gated the same way as the poll, so a direct call while paused or with Auto
        // Trading off does nothing. Exceptions from OnTick are caught; the robot stays RUNNING and
        // the message goes into lastError.
        if (!autoTradingEnabled || instance.state != RobotState.RUNNING) return;
        
        try {
            // Counted before any work, so the log cadence below counts ticks that passed the gate,
            // whether or not OnTick later throws.
            instance.tickCount++;
            
            // Периодически пишем состояние робота в лог-файл
            if (instance.tickCount == 1 || instance.tickCount % 50 == 0) {
                // Opens, appends to and closes the debug file in the user's home directory on tick
                // 1 and every 50th tick; write errors are ignored inside logToFile.
                logToFile("🔄 Tick #" + instance.tickCount + " robot=" + instance.robotName 
                    + " state=" + instance.state + " autoTrading=" + autoTradingEnabled
                    + " inputsDirty=" + instance.inputsDirty
                    + " chartCtrl=" + (instance.chartController != null ? "SET" : "NULL"));
            }
            
            // Читаем данные аккаунта из BSLTradingBridge
            BSLTradingBridge tradingBridge = BSLTradingBridge.getInstance();
            // Read from the bridge on every tick, even when only the account cache needs them; the
            // Account* built-ins read the bridge again themselves.
            double bBal = tradingBridge.getAccountBalance();
            double bEq = tradingBridge.getAccountEquity();
            double bFm = tradingBridge.getAccountFreeMargin();
            double bMgn = tradingBridge.getAccountMargin();
            double bPro = tradingBridge.getAccountProfit();
            
            // Обновляем кеш, только если пришли ненулевые данные
            if (bBal > 0 || bEq > 0 || bFm > 0) {
                // Example: balance 0, equity 0 and free margin 0 keep the old cache; balance 1000
                // with equity 0 passes the check and stores all five values, so cachedEquity
                // becomes 0.
                updateAccountData(bBal, bEq, bFm, bMgn, bPro);
            }
            // Console output on tick 1 and every 100th tick, showing the raw bridge values next to
            // the cache so a bridge returning zeros can be told apart from a stale cache.
            if (instance.tickCount == 1 || instance.tickCount % 100 == 0) {
                System.out.println("📊 [ROBOT DEBUG] Tick #" + instance.tickCount 
                    + " | Balance=" + bBal + " | FreeMargin=" + bFm 
                    + " | Equity=" + bEq + " | cachedBal=" + cachedBalance 
                    + " | cachedFM=" + cachedFreeMargin);
            }
            
            // DIAGNOSTIC — log OrdersTotal and order list on first ticks
            if (instance.tickCount <= 5 || instance.tickCount % 200 == 0) {
                // Under the OnTick lock, so another robot's order loop keeps its selected order.
                synchronized (tradingBridge) {
                    // The symbol is set inside the lock because getAsk, getBid, getPoint and
                    // ordersTotal without arguments read the bridge's current symbol, which
                    // another robot's thread may also set.
                    tradingBridge.setCurrentSymbol(instance.symbol);
                    try {
                        int ordersTotal = tradingBridge.ordersTotal();
                        double ask = tradingBridge.getAsk();
                        double bid = tradingBridge.getBid();
                        double point = tradingBridge.getPoint();
                        System.out.println("🤖 [ROBOT DIAG] Tick #" + instance.tickCount 
                            + " | robot=" + instance.robotName
                            + " | OrdersTotal=" + ordersTotal 
                            + " | Ask=" + ask + " | Bid=" + bid
                            + " | Point=" + point);
                        // Log each order if any
                        for (int i = 0; i < Math.min(ordersTotal, 10); i++) {
                            // Selects by position, 0, in open trades, 0. That moves the
                            // bridge-wide selected order, which is why the loop runs under the
                            // same monitor as OnTick; at most the first ten orders are printed.
                            if (tradingBridge.orderSelect(i, 0, 0)) {
                                System.out.println("   📋 [" + i + "] ticket=" + tradingBridge.orderTicket()
                                    + " sym=" + tradingBridge.orderSymbol()
                                    + " type=" + tradingBridge.orderType()
                                    + " lots=" + tradingBridge.orderLots()
                                    + " open=" + tradingBridge.orderOpenPrice()
                                    + " magic=" + tradingBridge.orderMagicNumber()
                                    + " profit=" + String.format("%.2f", tradingBridge.orderProfit()));
                            }
                        }
                    } catch (Exception e) {
                        // Diagnostic logging must never break tick processing.
                    }
                }
            }
            
            // Обновляем переменные окружения
            updateRobotEnvironmentPrices(instance);
            
            // Применяем пользовательские inputs
            applyUserInputs(instance);
            
            // The order of steps matters: prices and dirty inputs are pushed into the environment
            // before OnTick, so the script sees this tick's Ask and Bid and the newest inputs. The
            // monitor also covers setCurrentSymbol, so a second scheduler thread running another
            // robot cannot switch the bridge's symbol in the middle of this OnTick.
            synchronized (tradingBridge) {
                // Гарантируем правильный контекст перед каждым вызовом OnTick
                tradingBridge.setCurrentSymbol(instance.symbol);
                // The interpreter and executor are mutually exclusive; a robot with neither, which
                // attach never produces, would silently skip OnTick.
                if (instance.useInterpreter && instance.interpreter != null) {
                    instance.interpreter.callOnTick();
                } else if (instance.executor != null) {
                    instance.executor.callOnTick();
                }
            }
            
        } catch (Exception e) {
            // Only the message is kept; the stack trace is dropped, and the next changed bid calls
            // OnTick again as normal.
            System.err.println("❌ Error in OnTick(): " + e.getMessage());
            instance.lastError = e.getMessage();
        }
    }

    
    /**
     * Проверить, нужно ли обрабатывать тик для данного робота; сейчас пропускает все тики.
     */
    private boolean shouldProcessTick(RobotInstance instance) {
        return true;
    }

    
    /**
     * Apply saved user inputs to the robot instance when they are marked dirty.
     * 
     * Uses BSLValue for interpreter robots to ensure input() keyword recognition.
     */
    private void applyUserInputs(RobotInstance robot) {
        // This is called on every tick, so the flag turns it into a no-op except right after
        // attach or updateRobotInputs.
        if (!robot.inputsDirty) {
            return; // No inputs to apply
        }
        
        Map<String, Object> inputs = robot.savedUserInputs;
        // An empty or missing map returns without clearing the flag, so a robot with no inputs
        // keeps the flag set and returns here every tick.
        if (inputs == null || inputs.isEmpty()) {
            return;
        }
        
        // Clear dirty flag
        robot.inputsDirty = false;
        
        // The flag was cleared before the loop, so an entry that fails to convert is not retried
        // on the next tick; only a new updateRobotInputs or a new attach marks the set dirty
        // again.
        System.out.println("📌 Applying " + inputs.size() + " user inputs to robot: " + robot.robotName);
        
        // Apply to interpreter if using new BSL Interpreter
        if (robot.useInterpreter && robot.interpreter != null) {
            // Executor-based robots skip this whole block; for them only settings.inputs is
            // updated below.
            BSLEnvironment env = robot.interpreter.getEnvironment();
            if (env != null) {
                for (Map.Entry<String, Object> entry : inputs.entrySet()) {
                    try {
                        Object rawValue = entry.getValue();
                        Object value = rawValue;
                        
                        // String→number conversion
                        if (rawValue instanceof String) {
                            // Strings are tried as int, then double, then boolean. Examples: "42"
                            // gives Integer 42; "1.5" gives Double; "3000000000" overflows int and
                            // becomes Double 3.0E9; "TRUE" gives Boolean true; "NaN" parses as a
                            // double; "abc" stays a String.
                            String strVal = ((String) rawValue).trim();
                            try {
                                value = Integer.parseInt(strVal);
                            } catch (NumberFormatException e1) {
                                try {
                                    value = Double.parseDouble(strVal);
                                } catch (NumberFormatException e2) {
                                    if (strVal.equalsIgnoreCase("true") || strVal.equalsIgnoreCase("false")) {
                                        value = Boolean.parseBoolean(strVal);
                                    }
                                }
                            }
                        }
                        
                        // Define as BSLValue so the interpreter sees the input value
                        BSLValue bslValue;
                        // Types outside these four become strings through toString, so a Float
                        // 1.5f is defined as the string "1.5". A null value makes toString throw,
                        // and the catch logs "Failed to set" for that key only.
                        if (value instanceof Double) {
                            bslValue = BSLValue.fromDouble((Double) value);
                        } else if (value instanceof Integer) {
                            bslValue = BSLValue.fromInt((Integer) value);
                        } else if (value instanceof Boolean) {
                            bslValue = BSLValue.fromBool((Boolean) value);
                        } else if (value instanceof Long) {
                            bslValue = BSLValue.fromLong((Long) value);
                        } else {
                            bslValue = BSLValue.fromString(value.toString());
                        }
                        // Redefines the global on every application with the type tag "input",
                        // replacing whatever the program or OnInit assigned to that name.
                        env.defineGlobalVariable(entry.getKey(), "input", bslValue);
                        System.out.println("   ✅ [Interpreter] " + entry.getKey() + " = " + value + " (" + value.getClass().getSimpleName() + ")");
                    } catch (Exception e) {
                        System.out.println("   ⚠️ Failed to set: " + entry.getKey() + " - " + e.getMessage());
                    }
                }
            }
        }
        
        // ALWAYS also update settings inputs
        if (robot.settings != null && robot.settings.inputs != null) {
            // The raw values are copied, so a string input stays a string in settings.inputs even
            // though it was defined in the interpreter as a number; getAttachedRobotInputsJson
            // therefore quotes it.
            robot.settings.inputs.putAll(inputs);
            System.out.println("   ✅ [Settings] inputs updated");
        }
    }

    
    // ============== PERSISTENCE: ROBOT SETTINGS ==============
    
    /**
     * Get the settings file for a robot+symbol combination.
     * Settings file path: %APPDATA%/BSTrader/RobotSettings/{robotName}_{symbol}.properties
     * (or ~/.config/BSTrader/RobotSettings when APPDATA is not set)
     */
    private File getRobotSettingsFile(String robotName, String symbol) {
        // APPDATA, when set, picks the base folder; otherwise the path is built under the user's
        // home in ".config". The folder is created on demand at every call.
        String appDataDir = System.getenv("APPDATA");
        File settingsDir;
        if (appDataDir != null) {
            settingsDir = new File(appDataDir + File.separator + "BSTrader" + File.separator + "RobotSettings");
        } else {
            settingsDir = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "BSTrader" + File.separator + "RobotSettings");
        }
        if (!settingsDir.exists()) {
            // The mkdirs result is ignored; if the folder cannot be created, the later file stream
            // fails and the save or load method catches that.
            settingsDir.mkdirs();
        }
        // Sanitize robot name for file system
        String safeRobotName = robotName.replaceAll("[^a-zA-Z0-9_.-]", "_");
        String safeSymbol = symbol.replaceAll("[^a-zA-Z0-9_.-]", "_");
        return new File(settingsDir, safeRobotName + "_" + safeSymbol + ".properties");
    }

    
    /**
     * Save robot inputs to persistence file.
     * Types are stored alongside values so they can be correctly restored.
     */
    public void saveRobotInputsToDisk(RobotInstance robot) {
        // Nothing is written for an empty set, so any earlier file stays in place and
        // loadRobotInputsFromDisk can still restore it on a later attach.
        if (robot == null || robot.savedUserInputs == null || robot.savedUserInputs.isEmpty()) {
            return;
        }
        try {
            File settingsFile = getRobotSettingsFile(robot.robotName, robot.symbol);
            Properties props = new Properties();
            
            // Save values
            for (Map.Entry<String, Object> entry : robot.savedUserInputs.entrySet()) {
                if (entry.getValue() != null) {
                    // Null values are skipped here, but the second loop still writes a "string"
                    // type entry for them; on load a type key without its value key adds nothing.
                    props.setProperty(entry.getKey(), entry.getValue().toString());
                }
            }
            
            // Save types alongside values
            for (Map.Entry<String, Object> entry : robot.savedUserInputs.entrySet()) {
                Object val = entry.getValue();
                String typeStr = "string";
                // Only Double, Integer, Boolean and Long keep their type. Anything else, such as a
                // Float 1.5f, is tagged "string" and comes back as the text "1.5".
                if (val instanceof Double) typeStr = "double";
                else if (val instanceof Integer) typeStr = "int";
                else if (val instanceof Boolean) typeStr = "bool";
                else if (val instanceof Long) typeStr = "long";
                // The type for key K is stored under "__type__K". The loader skips keys with this
                // prefix, so an input whose own name starts with "__type__" would not be restored.
                props.setProperty("__type__" + entry.getKey(), typeStr);
            }
            
            // Each save rewrites the whole file, so keys removed from the robot's inputs disappear
            // from disk too; Properties.store also writes the comment line and a timestamp
            // comment.
            try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
                props.store(fos, "Robot Settings: " + robot.robotName + " on " + robot.symbol);
            }
            System.out.println("💾 Robot settings saved: " + settingsFile.getName() + " (" + robot.savedUserInputs.size() + " inputs)");
        } catch (Exception e) {
            System.out.println("⚠️ Failed to save robot settings: " + e.getMessage());
        }
    }

    
    /**
     * Load robot inputs from persistence file.
     * Returns null if no saved settings exist.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> loadRobotInputsFromDisk(String robotName, String symbol) {
        try {
            File settingsFile = getRobotSettingsFile(robotName, symbol);
            // No file means no saved inputs; attachRobot then keeps savedUserInputs null and the
            // robot starts from the program's defaults.
            if (!settingsFile.exists()) {
                return null;
            }
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(settingsFile)) {
                props.load(fis);
            }
            
            Map<String, Object> inputs = new LinkedHashMap<>();
            // stringPropertyNames has no defined order, so the returned LinkedHashMap does not
            // follow the order in which inputs were saved.
            for (String key : props.stringPropertyNames()) {
                // Skip type metadata keys
                if (key.startsWith("__type__")) continue;
                
                String valueStr = props.getProperty(key);
                // Files without type entries default to "string", so every value comes back as
                // text and applyUserInputs' conversion turns numbers and booleans back into typed
                // values.
                String typeStr = props.getProperty("__type__" + key, "string");
                
                try {
                    switch (typeStr) {
                        case "double":
                            inputs.put(key, Double.parseDouble(valueStr));
                            break;
                        case "int":
                            inputs.put(key, Integer.parseInt(valueStr));
                            break;
                        case "bool":
                            inputs.put(key, Boolean.parseBoolean(valueStr));
                            break;
                        case "long":
                            inputs.put(key, Long.parseLong(valueStr));
                            break;
                        default:
                            inputs.put(key, valueStr);
                            break;
                    }
                } catch (NumberFormatException e) {
                    // A tagged value that no longer parses, for example an int entry edited to
                    // "1.5", is kept as the raw string rather than dropped. Boolean.parseBoolean
                    // never throws; anything but "true", in any case, reads as false.
                    inputs.put(key, valueStr);
                }
            }
            
            if (!inputs.isEmpty()) {
                System.out.println("📂 Robot settings loaded: " + settingsFile.getName() + " (" + inputs.size() + " inputs)");
            }
            // An empty result is reported as null, so callers need only the one null check that
            // attachRobot already makes.
            return inputs.isEmpty() ? null : inputs;
        } catch (Exception e) {
            System.out.println("⚠️ Failed to load robot settings: " + e.getMessage());
            return null;
        }
    }

    
    /**
     * Update price for all robots on this symbol
     */
    public void updatePrice(String symbol, double bid, double ask, double high, double low) {
        // Only RUNNING robots receive the price; a paused robot's context keeps its last values
        // until it resumes and a new price arrives.
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.symbol.equals(symbol) && robot.state == RobotState.RUNNING) {
                robot.context.updatePrice(bid, ask, high, low);
            }
        }
    }

    
    /**
     * Get a robot by ID
     */
    public RobotInstance getRobot(String robotId) {
        // Returns the live instance, not a copy; changes to its public fields affect the running
        // robot directly.
        return activeRobots.get(robotId);
    }

    
    /**
     * Get all active robots
     */
    public List<RobotInstance> getActiveRobots() {
        // A snapshot, so callers can iterate while robots attach or detach; the instances inside
        // are still the live ones.
        return new ArrayList<>(activeRobots.values());
    }

    
    /**
     * Get robots running on a specific symbol
     */
    public List<RobotInstance> getRobotsOnSymbol(String symbol) {
        // Returns robots in every state, including STOPPED ones still in the map after
        // ExpertRemove or a broker disable.
        List<RobotInstance> result = new ArrayList<>();
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.symbol.equals(symbol)) {
                result.add(robot);
            }
        }
        return result;
    }

    
    /**
     * Update robot user inputs dynamically, without restarting the robot.
     * 
     * The inputs are stored on the robot and marked dirty so that
     * applyUserInputs() applies them later; they are also saved to disk.
     * 
     * @param robotId The robot ID
     * @param newInputs Map of input names to new values
     */
    public void updateRobotInputs(String robotId, Map<String, Object> newInputs) {
        // Works only for robots in activeRobots; a failed attach has no id to update.
        RobotInstance robot = activeRobots.get(robotId);
        if (robot == null) {
            System.out.println("⚠️ updateRobotInputs: Robot not found: " + robotId);
            return;
        }
        
        // A null map is logged as 0 entries and leads to empty inputs everywhere; the saved file
        // is then left unchanged, because saveRobotInputsToDisk writes nothing for an empty set.
        System.out.println("📌 updateRobotInputs called for " + robot.robotName + " with " + (newInputs != null ? newInputs.size() : 0) + " entries");
        
        // Save to robot.savedUserInputs
        robot.savedUserInputs = newInputs != null ? new LinkedHashMap<>(newInputs) : new LinkedHashMap<>();
        
        // ALSO update robot.settings.inputs
        if (robot.settings != null) {
            // settings.inputs is cleared and refilled rather than replaced, so a caller still
            // holding that map sees the new values; keys missing from newInputs disappear from it.
            if (robot.settings.inputs == null) {
                robot.settings.inputs = new LinkedHashMap<>();
            }
            // Clear old inputs and add new ones
            robot.settings.inputs.clear();
            if (newInputs != null) {
                robot.settings.inputs.putAll(newInputs);
            }
        }
        
        // Mark for later application
        robot.inputsDirty = true;
        
        // Apply to interpreter SEULEMENT si déjà initialisé
        if (robot.useInterpreter && robot.interpreter != null) {
            // The values are applied now and again on the next tick: inputsDirty stays true, so
            // processTick's applyUserInputs defines the same globals once more just before OnTick.
            // This runs on the caller's thread while a tick may be running on a scheduler thread.
            BSLEnvironment env = robot.interpreter.getEnvironment();
            if (env != null && newInputs != null) {
                for (Map.Entry<String, Object> entry : newInputs.entrySet()) {
                    try {
                        Object rawValue = entry.getValue();
                        Object value = rawValue;
                        
                        // String→number conversion
                        if (rawValue instanceof String) {
                            // Same conversion rules as applyUserInputs; changing one without the
                            // other would make the immediate value and the value reapplied on the
                            // next tick differ.
                            String strVal = ((String) rawValue).trim();
                            try {
                                value = Integer.parseInt(strVal);
                            } catch (NumberFormatException e1) {
                                try {
                                    value = Double.parseDouble(strVal);
                                } catch (NumberFormatException e2) {
                                    if (strVal.equalsIgnoreCase("true") || strVal.equalsIgnoreCase("false")) {
                                        value = Boolean.parseBoolean(strVal);
                                    }
                                }
                            }
                        }
                        
                        // Define as BSLValue so the interpreter sees the input value
                        BSLValue bslValue;
                        if (value instanceof Double) {
                            bslValue = BSLValue.fromDouble((Double) value);
                        } else if (value instanceof Integer) {
                            bslValue = BSLValue.fromInt((Integer) value);
                        } else if (value instanceof Boolean) {
                            bslValue = BSLValue.fromBool((Boolean) value);
                        } else if (value instanceof Long) {
                            bslValue = BSLValue.fromLong((Long) value);
                        } else {
                            bslValue = BSLValue.fromString(value.toString());
                        }
                        // Defined with the "input" type tag like applyUserInputs, so the value set
                        // here and the one set on the next tick are identical.
                        env.defineGlobalVariable(entry.getKey(), "input", bslValue);
                        System.out.println("   ✅ " + entry.getKey() + " = " + value + " (" + value.getClass().getSimpleName() + ")");
                    } catch (Exception e) {
                        System.out.println("   ⚠️ Failed to set: " + entry.getKey() + " - " + e.getMessage());
                    }
                }
            }
        }
        
        // Printed whether or not any global was defined; per-key failures were only logged above
        // and do not stop the save that follows.
        System.out.println("✅ Robot inputs updated and marked dirty for next tick");
        
        // Also persist to disk
        saveRobotInputsToDisk(robot);
    }

    
    /**
     * Get the attached robot name for a symbol
     * @param symbol The chart symbol (e.g., "EURUSD")
     * @return Robot name or null if no robot attached
     */
    public String getAttachedRobotName(String symbol) {
        // activeRobots has no defined iteration order, so with two live robots on the same symbol
        // either name may be returned. STOPPED robots still in the map are skipped.
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.symbol.equals(symbol) && robot.state != RobotState.STOPPED) {
                return robot.robotName;
            }
        }
        return null;
    }

    
    /**
     * Get the attached robot file path for a symbol
     * @param symbol The chart symbol (e.g., "EURUSD")
     * @return Full absolute path of the .bsl file or null if no robot attached
     */
    public String getAttachedRobotFilePath(String symbol) {
        // Uses the same first-match rule as getAttachedRobotName; a matching robot without a
        // source file is passed over and the search continues.
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.symbol.equals(symbol) && robot.state != RobotState.STOPPED) {
                if (robot.sourceFile != null) {
                    return robot.sourceFile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    
    /**
     * Get the attached robot inputs as JSON string
     * @param symbol The chart symbol (e.g., "EURUSD")
     * @return JSON string of robot inputs or null if no robot attached
     */
    public String getAttachedRobotInputsJson(String symbol) {
        // Unlike the name and path lookups, this does not check the state, so a STOPPED robot
        // still in the map can supply the JSON.
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.symbol.equals(symbol) && robot.settings != null && robot.settings.inputs != null) {
                // Convert inputs to simple JSON format (string values are quoted, not escaped)
                try {
                    StringBuilder json = new StringBuilder("{");
                    boolean first = true;
                    for (Map.Entry<String, Object> entry : robot.settings.inputs.entrySet()) {
                        if (!first) json.append(",");
                        // Keys and string values are wrapped in quotes without escaping. Example:
                        // {Lots=0.1, Tag="A"} becomes {"Lots":0.1,"Tag":"A"}; a null value is
                        // written as null, and a value containing a quote breaks the output.
                        json.append("\"").append(entry.getKey()).append("\":");
                        
                        Object value = entry.getValue();
                        // String values need JSON quotes, numbers/booleans don't
                        if (value instanceof String) {
                            json.append("\"").append(value).append("\"");
                        } else {
                            json.append(value);
                        }
                        first = false;
                    }
                    json.append("}");
                    return json.toString();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    
    /**
     * Re-attach a robot from a template name and inputs JSON, with no timeframe and no file path.
     */
    public void attachRobotFromTemplate(String symbol, String robotTemplateName, String inputsJson) {
        // The shortest form: no timeframe and no file path, so the file is found only by searching
        // the known folders.
        attachRobotFromTemplate(symbol, null, robotTemplateName, inputsJson, null);
    }

    
    /**
     * Re-attach a robot from template.
     * This method accepts a template NAME and inputs JSON, useful when loading from templates.
     * 
     * @param symbol Chart symbol (e.g., "EURUSD")
     * @param robotTemplateName Robot template name (e.g., "RSI Robot")
     * @param inputsJson JSON string of robot inputs (e.g., "{"RiskPercent":2,"MaxPositions":5}")
     * @param robotFilePath Full absolute path to .bsl file (optional)
     */
    public void attachRobotFromTemplate(String symbol, String robotTemplateName, 
                                       String inputsJson, String robotFilePath) {
        // Same lookup, without a timeframe, so the restored robot accepts candles from any
        // timeframe.
        attachRobotFromTemplate(symbol, null, robotTemplateName, inputsJson, robotFilePath);
    }

    
    /**
     * Overload that accepts explicit timeframe.
     */
    public void attachRobotFromTemplate(String symbol, String timeframe, String robotTemplateName, 
                                       String inputsJson, String robotFilePath) {
        try {
            File robotFile = null;
            
            // Strategy 1: Try to use the provided file path first
            if (robotFilePath != null && !robotFilePath.isEmpty()) {
                // An explicit path is used only when the file exists; otherwise the folder search
                // runs as if no path had been given.
                File candidateFile = new File(robotFilePath);
                if (candidateFile.exists()) {
                    robotFile = candidateFile;
                }
            }
            
            // Strategy 2: Search the known robot directories
            if (robotFile == null) {
                // The folders are tried in array order; the relative entries "bsl_robots" and
                // "Trading/Robots" resolve against the process's working directory, and entries
                // built from an unset APPDATA are null and skipped.
                String appDataDir = System.getenv("APPDATA");
                String userHome = System.getProperty("user.home");
                
                String[] searchDirectories = {
                    "bsl_robots",
                    appDataDir != null ? appDataDir + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Robots" : null,
                    appDataDir != null ? appDataDir + File.separator + "BSTrader" + File.separator + "BSL" + File.separator + "Robots" : null,
                    userHome + File.separator + ".config" + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Robots",
                    "Trading" + File.separator + "Robots"
                };
                
                // Example for "RSI Robot": "RSI Robot", "RSI Robot.bsl", "RSI_Robot.bsl", then
                // "RSI_Robot". Within each folder the first existing name wins, and folders are
                // searched before names.
                String[] possibleExtensions = {robotTemplateName, 
                    robotTemplateName + ".bsl",
                    robotTemplateName.replace(" ", "_") + ".bsl",
                    robotTemplateName.replace(" ", "_")};
                
                for (String dir : searchDirectories) {
                    if (dir == null) continue;
                    for (String filename : possibleExtensions) {
                        File candidateFile = new File(dir, filename);
                        if (candidateFile.exists()) {
                            robotFile = candidateFile;
                            break;
                        }
                    }
                    if (robotFile != null) break;
                }
            }
            
            // An unresolved name returns without attaching and without telling listeners; only the
            // console shows it.
            if (robotFile == null || !robotFile.exists()) {
                System.out.println("⚠️ Robot file not found for template: " + robotTemplateName);
                return;
            }
            
            System.out.println("📂 Robot file found: " + robotFile.getAbsolutePath());
            
            // Parse inputs from JSON string
            RobotSettings settings = new RobotSettings();
            // "{}" and empty text skip parsing, so the attach starts with empty inputs and
            // attachRobot falls back to inputs saved on disk.
            if (inputsJson != null && !inputsJson.isEmpty() && !inputsJson.equals("{}")) {
                try {
                    // Simple JSON parsing (for format: {"key":value,...})
                    String json = inputsJson.trim();
                    if (json.startsWith("{")) json = json.substring(1);
                    if (json.endsWith("}")) json = json.substring(0, json.length() - 1);
                    
                    // Splits on every comma and on the first colon of each piece. Example:
                    // {"Risk":2,"Lots":0.5,"Name":"A"} gives Integer 2, Double 0.5 and String "A".
                    // A value containing a comma is cut at it, and a piece without a colon is
                    // dropped.
                    String[] pairs = json.split(",");
                    for (String pair : pairs) {
                        String[] kv = pair.split(":", 2);
                        if (kv.length == 2) {
                            // All quotes are removed, including any inside keys or values, so
                            // quoted text reaches the robot without them.
                            String key = kv[0].trim().replace("\"", "");
                            String valStr = kv[1].trim().replace("\"", "");
                            
                            // Convert value to appropriate type (try number first, then string)
                            try {
                                // A dot decides double versus int. "true" fails int parsing and is
                                // stored as the string "true", and "1e5" as the string "1e5";
                                // applyUserInputs later converts these to Boolean true and Double
                                // 100000.0.
                                if (valStr.contains(".")) {
                                    settings.inputs.put(key, Double.parseDouble(valStr));
                                } else {
                                    settings.inputs.put(key, Integer.parseInt(valStr));
                                }
                            } catch (NumberFormatException e) {
                                // Not a number, store as string
                                settings.inputs.put(key, valStr);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("⚠️ Could not parse robot inputs JSON: " + e.getMessage());
                }
            }
            
            // Attach the robot
            attachRobot(robotFile, symbol, timeframe, settings);
            System.out.println("🤖 Robot restored from template: " + robotTemplateName + " on " + symbol + " " + (timeframe != null ? timeframe : "(any TF)"));
        } catch (Exception e) {
            System.out.println("⚠️ Failed to restore robot from template: " + e.getMessage());
        }
    }

    
    /**
     * Pause a robot
     */
    public void pauseRobot(String robotId) {
        // Only a RUNNING robot is paused. The poll task keeps running and returns early, and the
        // journal records this as a stop with the reason "Paused".
        RobotInstance robot = activeRobots.get(robotId);
        if (robot != null && robot.state == RobotState.RUNNING) {
            robot.state = RobotState.PAUSED;
            notifyListeners(robot, "PAUSED");
            System.out.println("⏸️ Robot paused: " + robot.robotName);
            
            // Log to journal
            JournalService.getInstance().logRobotStopped(robot.symbol, robot.robotName, "Paused");
        }
    }

    
    /**
     * Resume a robot
     */
    public void resumeRobot(String robotId) {
        // Only a PAUSED robot is resumed. Auto Trading is not checked, so a resumed robot still
        // gets no OnTick while the global flag is off.
        RobotInstance robot = activeRobots.get(robotId);
        if (robot != null && robot.state == RobotState.PAUSED) {
            robot.state = RobotState.RUNNING;
            notifyListeners(robot, "RESUMED");
            System.out.println("▶️ Robot resumed: " + robot.robotName);
            
            // Log to journal
            JournalService.getInstance().logRobotStarted(robot.symbol, robot.robotName);
        }
    }

    
    /**
     * Add an event listener
     */
    public void addListener(RobotEventListener listener) {
        // No null or duplicate check; the same listener added twice receives every event twice.
        listeners.add(listener);
    }

    
    /**
     * Remove an event listener
     */
    public void removeListener(RobotEventListener listener) {
        // Removes one occurrence; a listener added twice must be removed twice.
        listeners.remove(listener);
    }

    
    /**
     * Listeners are called synchronously, so a slow listener delays the attach, detach, pause or
     * resume that triggered it.
     */
    private void notifyListeners(RobotInstance robot, String event) {
        for (RobotEventListener listener : listeners) {
            try {
                listener.onRobotEvent(robot, event);
            } catch (Exception e) {
                System.err.println("⚠️ Listener error: " + e.getMessage());
            }
        }
    }


    /**
     * Runs once per attach on a fresh environment. Every lambda below captures this robot's
     * symbol, context, instance and calculator, while bridge is the shared singleton; functions
     * that read bridge state without a symbol argument (Point, Digits, the selected order) depend
     * on the caller having set the symbol under the bridge lock. Globals defined here are
     * snapshots: processTick refreshes Ask, Bid, Point and Digits, but Bars and _Period keep their
     * attach-time values.
     */
    private void registerRobotBuiltInFunctions(BSLEnvironment env, BSLTradingBridge bridge,
            BSLContext context,
            RobotInstance instance) {
        System.out.println("📌 Registering robot built-in functions...");
        // Captured as a local so the lambdas keep this robot's symbol even if another robot later
        // changes the bridge's current symbol.
        String symbol = instance.symbol;

        // Make sure the bridge works with this robot's symbol
        bridge.setCurrentSymbol(symbol);

        // Market data variables
        env.defineGlobalVariable("Ask", "double", BSLValue.fromDouble(bridge.getAsk(symbol)));
        // Read once at attach. updateRobotEnvironmentPrices overwrites Ask and Bid before each
        // OnTick, and RefreshRates does so on demand.
        env.defineGlobalVariable("Bid", "double", BSLValue.fromDouble(bridge.getBid(symbol)));
        env.defineGlobalVariable("Point", "double", BSLValue.fromDouble(bridge.getPoint()));
        // Seeded for whatever symbol the bridge currently holds, which the line above just set to
        // this robot's symbol.
        env.defineGlobalVariable("Digits", "int", BSLValue.fromInt(bridge.getDigits()));
        env.defineGlobalVariable("_Period", "int", BSLValue.fromInt(bridge.getPeriod()));
        env.defineGlobalVariable("_Symbol", "string", BSLValue.fromString(symbol));
        // The global keeps the attach-time count; the Bars() function defined further down reads
        // the live candle count instead.
        env.defineGlobalVariable("Bars", "int", BSLValue.fromInt(bridge.getBars()));

        // Order constants
        env.addDefine("OP_BUY", BSLValue.fromInt(0));
        // OrderSend routes 0 and 1 as market orders sent synchronously and any type of 2 or more
        // through orderSendAsync. Its direction checks group 0, 2 and 4 as buys and 1, 3 and 5 as
        // sells, and the CTrade helpers hard-code the same numbers.
        env.addDefine("OP_SELL", BSLValue.fromInt(1));
        env.addDefine("OP_BUYLIMIT", BSLValue.fromInt(2));
        env.addDefine("OP_SELLLIMIT", BSLValue.fromInt(3));
        env.addDefine("OP_BUYSTOP", BSLValue.fromInt(4));
        env.addDefine("OP_SELLSTOP", BSLValue.fromInt(5));

        // The selection helpers pass these numbers straight to bridge.orderSelect: PositionSelect
        // and the diagnostic loop use (index, 0, 0) for position in open trades, and the history
        // getters use (ticket, 1, 1) for ticket in the history pool.
        env.addDefine("MODE_TRADES", BSLValue.fromInt(0));
        env.addDefine("MODE_HISTORY", BSLValue.fromInt(1));
        env.addDefine("SELECT_BY_POS", BSLValue.fromInt(0));
        env.addDefine("SELECT_BY_TICKET", BSLValue.fromInt(1));

        // Passed through unchanged as applied_price to the calculator's indicator methods.
        env.addDefine("PRICE_CLOSE", BSLValue.fromInt(0));
        env.addDefine("PRICE_OPEN", BSLValue.fromInt(1));
        env.addDefine("PRICE_HIGH", BSLValue.fromInt(2));
        env.addDefine("PRICE_LOW", BSLValue.fromInt(3));
        env.addDefine("PRICE_MEDIAN", BSLValue.fromInt(4));
        env.addDefine("PRICE_TYPICAL", BSLValue.fromInt(5));
        env.addDefine("PRICE_WEIGHTED", BSLValue.fromInt(6));

        // Passed through as ma_method; iAlligator and iStdDev hand the same number to the
        // calculator.
        env.addDefine("MODE_SMA", BSLValue.fromInt(0));
        env.addDefine("MODE_EMA", BSLValue.fromInt(1));
        env.addDefine("MODE_SMMA", BSLValue.fromInt(2));
        env.addDefine("MODE_LWMA", BSLValue.fromInt(3));

        // MODE_SIGNAL, MODE_PLUSDI and MODE_UPPER are all 1, and MODE_MINUSDI and MODE_LOWER are
        // both 2, so only the called indicator function decides what a mode number means.
        env.addDefine("MODE_MAIN", BSLValue.fromInt(0));
        env.addDefine("MODE_SIGNAL", BSLValue.fromInt(1));
        env.addDefine("MODE_PLUSDI", BSLValue.fromInt(1));
        env.addDefine("MODE_MINUSDI", BSLValue.fromInt(2));
        env.addDefine("MODE_UPPER", BSLValue.fromInt(1));
        env.addDefine("MODE_LOWER", BSLValue.fromInt(2));

        env.addDefine("STO_LOWHIGH", BSLValue.fromInt(0));
        env.addDefine("STO_CLOSECLOSE", BSLValue.fromInt(1));

        // Series identifiers for iHighest/iLowest
        env.addDefine("MODE_OPEN", BSLValue.fromInt(0));
        // MarketInfo reads modes 1 and 2 as the current bar's low and high, matching MODE_LOW and
        // MODE_HIGH here; iHighest and iLowest pass the same series number on to the calculator.
        env.addDefine("MODE_LOW", BSLValue.fromInt(1));
        env.addDefine("MODE_HIGH", BSLValue.fromInt(2));
        env.addDefine("MODE_CLOSE", BSLValue.fromInt(3));
        env.addDefine("MODE_VOLUME", BSLValue.fromInt(4));
        env.addDefine("MODE_TIME", BSLValue.fromInt(5));

        // These are the only MarketInfo modes that ask the bridge with the pair argument itself;
        // the other modes use the bridge's current symbol or fixed values.
        env.addDefine("MODE_BID", BSLValue.fromInt(9));
        env.addDefine("MODE_ASK", BSLValue.fromInt(10));

        // Time frame constants
        env.addDefine("PERIOD_M1", BSLValue.fromInt(1));
        // Values are minutes: H4 is 4 × 60 = 240, D1 is 24 × 60 = 1440, W1 is 7 × 1440 = 10080 and
        // MN1 counts 30 days, 30 × 1440 = 43200.
        env.addDefine("PERIOD_M5", BSLValue.fromInt(5));
        env.addDefine("PERIOD_M15", BSLValue.fromInt(15));
        env.addDefine("PERIOD_M30", BSLValue.fromInt(30));
        env.addDefine("PERIOD_H1", BSLValue.fromInt(60));
        env.addDefine("PERIOD_H4", BSLValue.fromInt(240));
        env.addDefine("PERIOD_D1", BSLValue.fromInt(1440));
        env.addDefine("PERIOD_W1", BSLValue.fromInt(10080));
        env.addDefine("PERIOD_MN1", BSLValue.fromInt(43200));

        // Initialization constants
        env.addDefine("INIT_SUCCEEDED", BSLValue.fromInt(0));
        // attachRobot treats any numeric OnInit result other than 0 as a failure, so returning
        // INIT_FAILED or any other non-zero value keeps the robot out of activeRobots.
        env.addDefine("INIT_FAILED", BSLValue.fromInt(1));

        // EMPTY_VALUE is a double equal to Integer.MAX_VALUE, while EMPTY is the int -1; these are
        // different values, so a comparison against one never matches the other.
        env.addDefine("EMPTY_VALUE", BSLValue.fromDouble(2147483647.0));
        env.addDefine("EMPTY", BSLValue.fromInt(-1));
        // NULL is the integer 0. iMA treats the symbol strings "NULL" and "0" as the chart's own
        // symbol and skips its multi-symbol warning for them.
        env.addDefine("NULL", BSLValue.fromInt(0));
        // Registered in both lower and upper case so either spelling reaches the script as a
        // boolean through the define table.
        env.addDefine("true", BSLValue.fromBool(true));
        env.addDefine("false", BSLValue.fromBool(false));
        env.addDefine("TRUE", BSLValue.fromBool(true));
        env.addDefine("FALSE", BSLValue.fromBool(false));

        // Color constants
        env.addDefine("clrNONE", BSLValue.fromInt(0xFFFFFFFF));
        // The literal 0xFFFFFFFF does not fit a positive int, so both clrNONE and CLR_NONE hold
        // -1; ColorToString would show that value as "255,255,255".
        env.addDefine("CLR_NONE", BSLValue.fromInt(0xFFFFFFFF));

        // Deinit reason constants
        env.addDefine("REASON_REMOVE", BSLValue.fromInt(1));
        // detachRobot calls OnDeinit with 0, which matches none of these reasons, and
        // UninitializeReason also reports 0; the constants exist only for scripts to compare
        // against.
        env.addDefine("REASON_RECOMPILE", BSLValue.fromInt(2));
        env.addDefine("REASON_CHARTCHANGE", BSLValue.fromInt(3));
        env.addDefine("REASON_CHARTCLOSE", BSLValue.fromInt(4));
        env.addDefine("REASON_PARAMETERS", BSLValue.fromInt(5));
        env.addDefine("REASON_ACCOUNT", BSLValue.fromInt(6));

        // Object type constants
        env.addDefine("OBJ_VLINE", BSLValue.fromInt(0));
        // ObjectCreate forwards the type number unchanged to robotObjectCreate; the numbers have
        // gaps (6 to 17, 20), so a value added here must match what the chart side handles.
        env.addDefine("OBJ_HLINE", BSLValue.fromInt(1));
        env.addDefine("OBJ_TREND", BSLValue.fromInt(2));
        env.addDefine("OBJ_TRENDBYANGLE", BSLValue.fromInt(3));
        env.addDefine("OBJ_CYCLES", BSLValue.fromInt(4));
        env.addDefine("OBJ_CHANNEL", BSLValue.fromInt(5));
        env.addDefine("OBJ_RECTANGLE", BSLValue.fromInt(18));
        env.addDefine("OBJ_TRIANGLE", BSLValue.fromInt(19));
        env.addDefine("OBJ_ARROW", BSLValue.fromInt(21));
        env.addDefine("OBJ_TEXT", BSLValue.fromInt(22));
        env.addDefine("OBJ_LABEL", BSLValue.fromInt(23));
        env.addDefine("OBJ_BUTTON", BSLValue.fromInt(24));

        // Object property constants
        env.addDefine("OBJPROP_TIME1", BSLValue.fromInt(0));
        // ObjectSet forwards one of these ids with a double value to robotObjectSet; the
        // ObjectSetInteger, ObjectSetDouble and ObjectSetString variants are stubs, so only
        // ObjectSet reaches the chart.
        env.addDefine("OBJPROP_PRICE1", BSLValue.fromInt(1));
        env.addDefine("OBJPROP_TIME2", BSLValue.fromInt(2));
        env.addDefine("OBJPROP_PRICE2", BSLValue.fromInt(3));
        env.addDefine("OBJPROP_COLOR", BSLValue.fromInt(6));
        env.addDefine("OBJPROP_STYLE", BSLValue.fromInt(7));
        env.addDefine("OBJPROP_WIDTH", BSLValue.fromInt(8));
        env.addDefine("OBJPROP_BACK", BSLValue.fromInt(9));
        env.addDefine("OBJPROP_RAY", BSLValue.fromInt(10));
        env.addDefine("OBJPROP_ANGLE", BSLValue.fromInt(13));
        env.addDefine("OBJPROP_ARROWCODE", BSLValue.fromInt(14));
        env.addDefine("OBJPROP_FONTSIZE", BSLValue.fromInt(17));
        env.addDefine("OBJPROP_CORNER", BSLValue.fromInt(18));
        env.addDefine("OBJPROP_XDISTANCE", BSLValue.fromInt(19));
        env.addDefine("OBJPROP_YDISTANCE", BSLValue.fromInt(20));
        env.addDefine("OBJPROP_SELECTED", BSLValue.fromInt(25));
        env.addDefine("OBJPROP_TEXT", BSLValue.fromInt(26));
        env.addDefine("OBJPROP_HIDDEN", BSLValue.fromInt(28));
        env.addDefine("OBJPROP_RAY_RIGHT", BSLValue.fromInt(32));
        env.addDefine("OBJPROP_RAY_LEFT", BSLValue.fromInt(33));

        // Color constants
        env.addDefine("Red", BSLValue.fromInt(0xFF0000));
        // Colors are packed as 0xRRGGBB with red in bits 16 to 23, the same layout ColorToString,
        // StringToColor and C(r,g,b) use; Orange 0xFFA500, for example, prints as "255,165,0".
        env.addDefine("Blue", BSLValue.fromInt(0x0000FF));
        env.addDefine("Green", BSLValue.fromInt(0x008000));
        env.addDefine("Yellow", BSLValue.fromInt(0xFFFF00));
        env.addDefine("White", BSLValue.fromInt(0xFFFFFF));
        env.addDefine("Black", BSLValue.fromInt(0x000000));
        env.addDefine("Aqua", BSLValue.fromInt(0x00FFFF));
        env.addDefine("Lime", BSLValue.fromInt(0x00FF00));
        env.addDefine("Fuchsia", BSLValue.fromInt(0xFF00FF));
        env.addDefine("Silver", BSLValue.fromInt(0xC0C0C0));
        env.addDefine("Gray", BSLValue.fromInt(0x808080));
        env.addDefine("Maroon", BSLValue.fromInt(0x800000));

        // Color aliases without clr prefix (MT4/BSL compatibility)
        env.addDefine("Orange", BSLValue.fromInt(0xFFA500));
        env.addDefine("DodgerBlue", BSLValue.fromInt(0x1E90FF));
        env.addDefine("LimeGreen", BSLValue.fromInt(0x32CD32));
        env.addDefine("Crimson", BSLValue.fromInt(0xDC143C));
        env.addDefine("DarkOrange", BSLValue.fromInt(0xFF8C00));
        env.addDefine("Magenta", BSLValue.fromInt(0xFF00FF));
        env.addDefine("Cyan", BSLValue.fromInt(0x00FFFF));

        // MarketInfo mode constants (MQL4)
        env.addDefine("MODE_POINT", BSLValue.fromInt(11));
        // The MODE_ values in this block are exactly the case labels of the MarketInfo switch
        // below, so a value changed in one place must change in the other.
        env.addDefine("MODE_DIGITS", BSLValue.fromInt(12));
        env.addDefine("MODE_SPREAD", BSLValue.fromInt(13));
        env.addDefine("MODE_STOPLEVEL", BSLValue.fromInt(14));
        env.addDefine("MODE_MINLOT", BSLValue.fromInt(15));
        env.addDefine("MODE_LOTSTEP", BSLValue.fromInt(16));
        env.addDefine("MODE_MAXLOT", BSLValue.fromInt(17));
        env.addDefine("MODE_SWAPLONG", BSLValue.fromInt(18));
        env.addDefine("MODE_SWAPSHORT", BSLValue.fromInt(19));
        env.addDefine("MODE_TRADEALLOWED", BSLValue.fromInt(22));
        env.addDefine("MODE_MARGINREQUIRED", BSLValue.fromInt(32));
        env.addDefine("MODE_FREEZELEVEL", BSLValue.fromInt(33));
        env.addDefine("MODE_LOTSIZE", BSLValue.fromInt(6));
        env.addDefine("MODE_TICKVALUE", BSLValue.fromInt(7));
        env.addDefine("MODE_TICKSIZE", BSLValue.fromInt(8));
        env.addDefine("MODE_SWAPTYPE", BSLValue.fromInt(26));
        env.addDefine("MODE_PROFITCALCMODE", BSLValue.fromInt(27));
        env.addDefine("MODE_MARGINCALCMODE", BSLValue.fromInt(28));
        env.addDefine("MODE_MARGININIT", BSLValue.fromInt(29));
        env.addDefine("MODE_MARGINMAINTENANCE", BSLValue.fromInt(30));
        env.addDefine("MODE_MARGINHEDGED", BSLValue.fromInt(31));
        env.addDefine("MODE_EXPIRATION", BSLValue.fromInt(21));
        env.addDefine("MODE_STARTING", BSLValue.fromInt(20));

        // Chart constants
        env.addDefine("CHART_VISIBLE_BARS", BSLValue.fromInt(0));
        // Only a few ids get real handling: ChartGetInteger answers 0, 8 and 9, ChartGetDouble
        // answers 2 and 3, and every other id returns 0; ChartSetInteger and ChartSetDouble ignore
        // all ids.
        env.addDefine("CHART_FIRST_VISIBLE_BAR", BSLValue.fromInt(1));
        env.addDefine("CHART_PRICE_MIN", BSLValue.fromInt(2));
        env.addDefine("CHART_PRICE_MAX", BSLValue.fromInt(3));
        env.addDefine("CHART_WIDTH_IN_BARS", BSLValue.fromInt(4));
        env.addDefine("CHART_HEIGHT_IN_PIXELS", BSLValue.fromInt(5));
        env.addDefine("CHART_IS_OFFLINE", BSLValue.fromInt(6));
        env.addDefine("CHART_FOREGROUND", BSLValue.fromInt(7));
        env.addDefine("CHART_SHIFT", BSLValue.fromInt(8));
        env.addDefine("CHART_AUTOSCROLL", BSLValue.fromInt(9));
        env.addDefine("CHART_SCALE", BSLValue.fromInt(10));
        env.addDefine("CHART_SHOW_OHLC", BSLValue.fromInt(11));
        env.addDefine("CHART_SHOW_BID_LINE", BSLValue.fromInt(12));
        env.addDefine("CHART_SHOW_ASK_LINE", BSLValue.fromInt(13));
        env.addDefine("CHART_COLOR_BACKGROUND", BSLValue.fromInt(14));
        env.addDefine("CHART_COLOR_FOREGROUND", BSLValue.fromInt(15));
        env.addDefine("CHART_WINDOW_IS_VISIBLE", BSLValue.fromInt(16));
        env.addDefine("CHART_WINDOWS_TOTAL", BSLValue.fromInt(17));
        env.addDefine("CHART_BRING_TO_TOP", BSLValue.fromInt(18));
        env.addDefine("CHART_SHOW_DATE_SCALE", BSLValue.fromInt(19));
        env.addDefine("CHART_SHOW_PRICE_SCALE", BSLValue.fromInt(20));

        // MQL5 Symbol constants: the property ids that SymbolInfoDouble and SymbolInfoInteger switch on
        env.addDefine("SYMBOL_TRADE_TICK_SIZE", BSLValue.fromInt(23));
        // SymbolInfoDouble switches on 16, 18, 19, 23, 24, 26, 27 and 28 from this list, plus 0
        // and 1 for bid and ask. SYMBOL_DIGITS (17) is answered only by SymbolInfoInteger, and
        // SYMBOL_SPREAD (15) by neither, which returns 0.
        env.addDefine("SYMBOL_TRADE_TICK_VALUE", BSLValue.fromInt(24));
        env.addDefine("SYMBOL_VOLUME_MIN", BSLValue.fromInt(26));
        env.addDefine("SYMBOL_VOLUME_MAX", BSLValue.fromInt(27));
        env.addDefine("SYMBOL_VOLUME_STEP", BSLValue.fromInt(28));
        env.addDefine("SYMBOL_SWAP_LONG", BSLValue.fromInt(18));
        env.addDefine("SYMBOL_SWAP_SHORT", BSLValue.fromInt(19));
        env.addDefine("SYMBOL_DIGITS", BSLValue.fromInt(17));
        env.addDefine("SYMBOL_POINT", BSLValue.fromInt(16));
        env.addDefine("SYMBOL_SPREAD", BSLValue.fromInt(15));

        // MQL5 Trade result constants
        env.addDefine("TRADE_RETCODE_DONE", BSLValue.fromInt(10009));
        // CTrade_ResultRetcode returns 10009 when the bridge's last error is 0 and otherwise the
        // raw error code, so a script sees the other three constants only if the bridge itself
        // returns those numbers.
        env.addDefine("TRADE_RETCODE_PLACED", BSLValue.fromInt(10008));
        env.addDefine("TRADE_RETCODE_REJECT", BSLValue.fromInt(10006));
        env.addDefine("TRADE_RETCODE_ERROR", BSLValue.fromInt(10011));

        // MQL5 Position constants
        env.addDefine("POSITION_TYPE_BUY", BSLValue.fromInt(0));
        // Equal to OP_BUY and OP_SELL, since PositionGetInteger with POSITION_TYPE returns
        // bridge.orderType() unchanged.
        env.addDefine("POSITION_TYPE_SELL", BSLValue.fromInt(1));

        // MQL5 Order filling
        env.addDefine("ORDER_FILLING_FOK", BSLValue.fromInt(0));
        // Accepted so scripts can pass them to CTrade_SetTypeFilling, which ignores its argument.
        env.addDefine("ORDER_FILLING_IOC", BSLValue.fromInt(1));
        env.addDefine("ORDER_FILLING_RETURN", BSLValue.fromInt(2));

        // MQL5 Order time
        env.addDefine("ORDER_TIME_GTC", BSLValue.fromInt(0));
        // No built-in here reads an expiration mode; OrderExpiration returns 0 for every order.
        env.addDefine("ORDER_TIME_DAY", BSLValue.fromInt(1));
        env.addDefine("ORDER_TIME_SPECIFIED", BSLValue.fromInt(2));

        // ============================================
        // MQL5/MQL4 INDICATOR BUILTIN CONSTANTS
        // ============================================

        // Current chart period (PERIOD_M1..PERIOD_MN1 are defined above)
        env.addDefine("PERIOD_CURRENT", BSLValue.fromInt(0));

        // Indicator line constants
        env.addDefine("MAIN_LINE", BSLValue.fromInt(0));
        // Equal to MODE_MAIN and MODE_SIGNAL, so either spelling reaches iMACD, iStochastic or
        // iRVI as the same mode integer.
        env.addDefine("SIGNAL_LINE", BSLValue.fromInt(1));

        // Bollinger band line aliases
        env.addDefine("UPPER_BAND", BSLValue.fromInt(1)); // Bollinger Upper Band
        // Equal to MODE_UPPER and MODE_LOWER; iBands passes the mode number straight to the
        // calculator.
        env.addDefine("LOWER_BAND", BSLValue.fromInt(2)); // Bollinger Lower Band

        // Ichimoku line aliases
        env.addDefine("BASE_LINE", BSLValue.fromInt(0)); // Alias for TENKANSEN_LINE
        // iIchimoku passes these numbers through as its mode, and BASE_LINE shares 0 with
        // TENKANSEN_LINE, so both names select the same line.
        env.addDefine("TENKANSEN_LINE", BSLValue.fromInt(0));
        env.addDefine("KIJUNSEN_LINE", BSLValue.fromInt(1));
        env.addDefine("SENKOUSPANA_LINE", BSLValue.fromInt(2));
        env.addDefine("SENKOUSPANB_LINE", BSLValue.fromInt(3));
        env.addDefine("CHIKOUSPAN_LINE", BSLValue.fromInt(4));

        // Drawing style constants
        env.addDefine("DRAW_LINE", BSLValue.fromInt(0));
        // SetIndexStyle forwards the drawing type to the indicator context unchanged; DRAW_NONE
        // stands apart at 12.
        env.addDefine("DRAW_SECTION", BSLValue.fromInt(1));
        env.addDefine("DRAW_HISTOGRAM", BSLValue.fromInt(2));
        env.addDefine("DRAW_ARROW", BSLValue.fromInt(3));
        env.addDefine("DRAW_ZIGZAG", BSLValue.fromInt(4));
        env.addDefine("DRAW_NONE", BSLValue.fromInt(12));

        // Line style constants
        env.addDefine("STYLE_SOLID", BSLValue.fromInt(0));
        // Forwarded as the style argument of SetIndexStyle; SetLevelStyle ignores its arguments.
        env.addDefine("STYLE_DASH", BSLValue.fromInt(1));
        env.addDefine("STYLE_DOT", BSLValue.fromInt(2));
        env.addDefine("STYLE_DASHDOT", BSLValue.fromInt(3));
        env.addDefine("STYLE_DASHDOTDOT", BSLValue.fromInt(4));

        // File operation constants
        env.addDefine("FILE_READ", BSLValue.fromInt(1));
        // Each flag is a distinct power of two so scripts can combine them: FILE_READ|FILE_CSV
        // gives 9, FILE_WRITE|FILE_TXT|FILE_ANSI gives 50. FileOpen passes the combined int to
        // BSLFileManager.
        env.addDefine("FILE_WRITE", BSLValue.fromInt(2));
        env.addDefine("FILE_BIN", BSLValue.fromInt(4));
        env.addDefine("FILE_CSV", BSLValue.fromInt(8));
        env.addDefine("FILE_TXT", BSLValue.fromInt(16));
        env.addDefine("FILE_ANSI", BSLValue.fromInt(32));
        env.addDefine("FILE_UNICODE", BSLValue.fromInt(64));
        env.addDefine("FILE_SHARE_READ", BSLValue.fromInt(128));
        env.addDefine("FILE_SHARE_WRITE", BSLValue.fromInt(256));
        env.addDefine("FILE_COMMON", BSLValue.fromInt(4096));
        // The value FileOpenHistory and FileFindFirst return in every case.
        env.addDefine("INVALID_HANDLE", BSLValue.fromInt(-1));

        // Indicator / chart window constants
        env.addDefine("CHART_SUB_WINDOW", BSLValue.fromInt(0));
        // Plain values for scripts to pass around; the SetIndex* built-ins here do not read a
        // buffer-kind argument.
        env.addDefine("INDICATOR_DATA", BSLValue.fromInt(0));
        env.addDefine("INDICATOR_COLOR_INDEX", BSLValue.fromInt(1));

        // Symbol constants for indicators
        env.addDefine("SYMBOL_ARROWUP", BSLValue.fromInt(241));
        // Arrow codes for chart symbols. They share the SYMBOL_ prefix with the property ids above
        // but are unrelated, and no built-in here reads them.
        env.addDefine("SYMBOL_ARROWDOWN", BSLValue.fromInt(242));
        env.addDefine("SYMBOL_CHECKSIGN", BSLValue.fromInt(252));
        env.addDefine("SYMBOL_STOPSIGN", BSLValue.fromInt(251));

        // MessageBox constants
        env.addDefine("MB_OK", BSLValue.fromInt(0));
        // MessageBox never shows a dialog and always returns 1, so a check for IDYES or IDNO is
        // never true.
        env.addDefine("MB_OKCANCEL", BSLValue.fromInt(1));
        env.addDefine("MB_YESNO", BSLValue.fromInt(4));
        env.addDefine("MB_YESNOCANCEL", BSLValue.fromInt(3));
        env.addDefine("IDOK", BSLValue.fromInt(1));
        env.addDefine("IDCANCEL", BSLValue.fromInt(2));
        env.addDefine("IDYES", BSLValue.fromInt(6));
        env.addDefine("IDNO", BSLValue.fromInt(7));

        // Misc constants
        env.addDefine("TIME_DATE", BSLValue.fromInt(1));
        // TimeToStr tests these bits: 1 alone gives a date, 2 or 4 without 1 gives hours and
        // minutes only, and every other combination gives date and time.
        env.addDefine("TIME_MINUTES", BSLValue.fromInt(2));
        env.addDefine("TIME_SECONDS", BSLValue.fromInt(4));

        // Functions
        env.defineFunction(BSLFunction.builtIn("Symbol", "string", (args, environment) -> {
            // Returns the captured symbol, not the bridge's current one, so it stays correct even
            // when another robot has just switched the bridge.
            return BSLValue.fromString(symbol);
        }));

        env.defineFunction(BSLFunction.builtIn("Period", "int", (args, environment) -> {
            // Reads the bridge at call time, so the result follows whichever symbol the bridge
            // currently holds; during OnTick that is this robot's symbol.
            return BSLValue.fromInt(bridge.getPeriod());
        }));

        env.defineFunction(BSLFunction.builtIn("Ask", "double", (args, environment) -> {
            // A function of the same name as the Ask global; calling Ask() always reads the bridge
            // for this robot's symbol, while the global holds the last refreshed value.
            return BSLValue.fromDouble(bridge.getAsk(symbol));
        }));

        env.defineFunction(BSLFunction.builtIn("Bid", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getBid(symbol));
        }));

        // Candle functions — read from the robot's indicator calculator
        env.defineFunction(BSLFunction.builtIn("iOpen", "double", (args, environment) -> {
            // The symbol and timeframe arguments are accepted but ignored; data always comes from
            // this robot's own candle list, and a missing shift means 0.
            int shift = args.length > 2 ? (int) args[2].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getOpen(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iHigh", "double", (args, environment) -> {
            int shift = args.length > 2 ? (int) args[2].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getHigh(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iLow", "double", (args, environment) -> {
            int shift = args.length > 2 ? (int) args[2].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getLow(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iClose", "double", (args, environment) -> {
            int shift = args.length > 2 ? (int) args[2].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getClose(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iVolume", "long", (args, environment) -> {
            int shift = args.length > 2 ? (int) args[2].asLong() : 0;
            return BSLValue.fromLong(instance.indicatorCalc.getVolume(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iTime", "datetime", (args, environment) -> {
            int shift = args.length > 2 ? (int) args[2].asLong() : 0;
            return BSLValue.fromLong(instance.indicatorCalc.getTime(shift));
        }));

        // Global wrappers (MetaTrader compatible)
        env.defineFunction(BSLFunction.builtIn("Open", "double", (args, environment) -> {
            // The shift is the first argument here, unlike the i-prefixed forms, where it is the
            // third.
            int shift = args.length > 0 ? (int) args[0].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getOpen(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("High", "double", (args, environment) -> {
            int shift = args.length > 0 ? (int) args[0].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getHigh(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("Low", "double", (args, environment) -> {
            int shift = args.length > 0 ? (int) args[0].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getLow(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("Close", "double", (args, environment) -> {
            int shift = args.length > 0 ? (int) args[0].asLong() : 0;
            return BSLValue.fromDouble(instance.indicatorCalc.getClose(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("Volume", "long", (args, environment) -> {
            int shift = args.length > 0 ? (int) args[0].asLong() : 0;
            return BSLValue.fromLong(instance.indicatorCalc.getVolume(shift));
        }));

        env.defineFunction(BSLFunction.builtIn("Time", "datetime", (args, environment) -> {
            int shift = args.length > 0 ? (int) args[0].asLong() : 0;
            return BSLValue.fromLong(instance.indicatorCalc.getTime(shift));
        }));

        // Example: with 0 candles loaded it falls back to bridge.getBars(); with 300 candles it
        // returns 300, whatever the bridge reports. The Bars global keeps the count from attach.
        env.defineFunction(BSLFunction.builtIn("Bars", "int", (args, environment) -> {
            // Return total bars from live data, fallback to bridge
            return BSLValue.fromInt(instance.indicatorCalc.getBars() > 0
                    ? instance.indicatorCalc.getBars()
                    : bridge.getBars());
        }));

        // Same rule as Bars(); the symbol and timeframe arguments are ignored.
        env.defineFunction(BSLFunction.builtIn("iBars", "int", (args, environment) -> {
            return BSLValue.fromInt(instance.indicatorCalc.getBars() > 0
                    ? instance.indicatorCalc.getBars()
                    : bridge.getBars());
        }));

        // RefreshRates - updates Ask and Bid variables immediately (MT4 function)
        env.defineFunction(BSLFunction.builtIn("RefreshRates", "void", (args, environment) -> {
            // Update Ask and Bid variables with latest values
            environment.setVariable("Ask", BSLValue.fromDouble(bridge.getAsk(symbol)));
            // Writes through the calling environment, so the Ask and Bid variables change for the
            // rest of the current OnTick, before the next processTick refresh.
            environment.setVariable("Bid", BSLValue.fromDouble(bridge.getBid(symbol)));
            return BSLValue.voidValue();
        }));

        // MarketInfo - MT4 function for getting market data
        // Common modes: MODE_BID=9, MODE_ASK=10, MODE_POINT=11, MODE_DIGITS=12,
        // MODE_SPREAD=13, MODE_MINLOT=15, MODE_LOTSTEP=16, MODE_MAXLOT=17,
        // MODE_LOTSIZE=6, MODE_TICKVALUE=7, MODE_TICKSIZE=8, MODE_SWAPLONG=18, MODE_SWAPSHORT=19
        env.defineFunction(BSLFunction.builtIn("MarketInfo", "double", (args, environment) -> {
            // Point and digits come from the bridge's current symbol whatever pair is asked for;
            // only modes 9, 10 and 13 query the pair itself. Fewer than two arguments return 0.0.
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);

            String pair = args[0].asString();
            int mode = (int) args[1].asLong();

            BSLTradingBridge bridgeInstance = BSLTradingBridge.getInstance();

            // Get real market data from bridge
            double point = bridgeInstance.getPoint();
            int digits = bridgeInstance.getDigits();
            switch (mode) {
                case 1: // current bar low
                    // Modes 1 and 2 read bar 0 from the bridge, not from this robot's candle list.
                    return BSLValue.fromDouble(bridgeInstance.getLow(0));
                case 2: // current bar high
                    return BSLValue.fromDouble(bridgeInstance.getHigh(0));
                // JPY is checked first, so "XAUJPY" gets 100000 rather than 100. Input is
                // uppercased, so "xagusd" matches XAG and returns 5000.
                case 6: // MODE_LOTSIZE — varies by instrument type
                {
                    // Metals (XAU, XAG): 100 oz, Crypto: 1, Forex: 100000
                    String sym = pair.toUpperCase();
                    if (sym.contains("JPY"))
                        return BSLValue.fromDouble(100000.0); // JPY pairs
                    if (sym.startsWith("XAU") || sym.startsWith("GOLD"))
                        return BSLValue.fromDouble(100.0); // Gold
                    if (sym.startsWith("XAG") || sym.startsWith("SILVER"))
                        return BSLValue.fromDouble(5000.0); // Silver
                    if (sym.startsWith("XBR") || sym.startsWith("XTI") || sym.contains("OIL"))
                        return BSLValue.fromDouble(1000.0); // Oil
                    if (sym.startsWith("BTC") || sym.startsWith("ETH"))
                        return BSLValue.fromDouble(1.0); // Crypto
                    return BSLValue.fromDouble(100000.0); // Standard Forex
                }
                // Example: point 0.00001 times lot size 100000 gives 1.0; gold with point 0.01
                // times 100 also gives 1.0. Oil has no branch here, so it uses 100000 while mode 6
                // reports 1000 for it.
                case 7: // MODE_TICKVALUE — value of one point in account currency
                {
                    // tickValue = lotSize * point (for 1 lot)
                    double lotSize = 100000.0;
                    String sym = pair.toUpperCase();
                    if (sym.startsWith("XAU") || sym.startsWith("GOLD"))
                        lotSize = 100.0;
                    else if (sym.startsWith("XAG") || sym.startsWith("SILVER"))
                        lotSize = 5000.0;
                    else if (sym.startsWith("BTC") || sym.startsWith("ETH"))
                        lotSize = 1.0;
                    return BSLValue.fromDouble(point * lotSize);
                }
                // Mode 5 returns the point, the same value as modes 8 and 11.
                case 5:
                    return BSLValue.fromDouble(point);
                case 8: // MODE_TICKSIZE — minimum price change (= point)
                    return BSLValue.fromDouble(point);
                case 9: // MODE_BID
                    return BSLValue.fromDouble(bridgeInstance.getBid(pair));
                case 10: // MODE_ASK
                    return BSLValue.fromDouble(bridgeInstance.getAsk(pair));
                case 11: // MODE_POINT
                    return BSLValue.fromDouble(point);
                case 12: // MODE_DIGITS
                    return BSLValue.fromInt(digits);
                // Example: ask 1.10015, bid 1.10000 and point 0.00001 give round(15.0) = 15.
                // Without a usable price it returns 15 for 5- or 3-digit symbols and 2 otherwise.
                case 13: // MODE_SPREAD — returns spread in points (integer), NOT price
                {
                    double bid = bridgeInstance.getBid(pair);
                    double ask = bridgeInstance.getAsk(pair);
                    if (bid > 0 && ask > 0 && point > 0) {
                        return BSLValue.fromDouble(Math.round((ask - bid) / point));
                    }
                    return BSLValue.fromDouble(digits == 5 || digits == 3 ? 15.0 : 2.0);
                }
                case 14: // MODE_STOPLEVEL
                    // A fixed stop level chosen only from digits, 50 for 5 or 3 digits and 5
                    // otherwise; the pair itself plays no part.
                    return BSLValue.fromDouble(digits == 5 || digits == 3 ? 50.0 : 5.0);
                case 15: // MODE_MINLOT
                    return BSLValue.fromDouble(0.01);
                case 16: // MODE_LOTSTEP
                    return BSLValue.fromDouble(0.01);
                case 17: // MODE_MAXLOT
                    return BSLValue.fromDouble(100.0);
                case 18: // MODE_SWAPLONG
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 19: // MODE_SWAPSHORT
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 20: // MODE_STARTING
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 21: // MODE_EXPIRATION
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 22: // MODE_TRADEALLOWED
                {
                    return BSLValue.fromDouble(1.0);
                }
                case 23:
                {
                    return BSLValue.fromDouble(0.01);
                }
                case 24:
                {
                    return BSLValue.fromDouble(0.01);
                }
                case 25:
                {
                    return BSLValue.fromDouble(100.0);
                }
                case 26: // MODE_SWAPTYPE
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 27: // MODE_PROFITCALCMODE
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 28: // MODE_MARGINCALCMODE
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 29: // MODE_MARGININIT
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 30: // MODE_MARGINMAINTENANCE
                {
                    return BSLValue.fromDouble(0.0);
                }
                case 31: // MODE_MARGINHEDGED
                {
                    return BSLValue.fromDouble(0.0);
                }
                // Depends only on leverage: leverage 100 gives 100000 / 100 = 1000. The pair and
                // the current price play no part, and without a positive leverage and balance it
                // returns 1000.
                case 32: // MODE_MARGINREQUIRED — from account leverage
                {
                    double balance = bridgeInstance.getAccountBalance();
                    int leverage = bridgeInstance.getAccountLeverage();
                    if (leverage > 0 && balance > 0) {
                        return BSLValue.fromDouble(100000.0 / leverage);
                    }
                    return BSLValue.fromDouble(1000.0);
                }
                case 33: // MODE_FREEZELEVEL
                {
                    return BSLValue.fromDouble(0.0);
                }
                // Any mode not listed, including negative ones, returns 0.0.
                default:
                    return BSLValue.fromDouble(0.0);
            }
        }));

        // Account functions — when the bridge reports 0, fall back to the last cached value
        env.defineFunction(BSLFunction.builtIn("AccountBalance", "double", (args, environment) -> {
            // Only an exact 0.0 falls back to the cache, so a negative profit passes through,
            // while a true zero is replaced by the last cached value.
            double val = bridge.getAccountBalance();
            if (val == 0.0)
                val = cachedBalance;
            return BSLValue.fromDouble(val);
        }));

        env.defineFunction(BSLFunction.builtIn("AccountEquity", "double", (args, environment) -> {
            double val = bridge.getAccountEquity();
            if (val == 0.0)
                val = cachedEquity;
            return BSLValue.fromDouble(val);
        }));

        env.defineFunction(BSLFunction.builtIn("AccountFreeMargin", "double", (args, environment) -> {
            double val = bridge.getAccountFreeMargin();
            if (val == 0.0)
                val = cachedFreeMargin;
            return BSLValue.fromDouble(val);
        }));

        env.defineFunction(BSLFunction.builtIn("AccountMargin", "double", (args, environment) -> {
            double val = bridge.getAccountMargin();
            if (val == 0.0)
                val = cachedMargin;
            return BSLValue.fromDouble(val);
        }));

        env.defineFunction(BSLFunction.builtIn("AccountProfit", "double", (args, environment) -> {
            double val = bridge.getAccountProfit();
            if (val == 0.0)
                val = cachedProfit;
            return BSLValue.fromDouble(val);
        }));

        // No fallback: the currency, account number and leverage come straight from the bridge.
        env.defineFunction(BSLFunction.builtIn("AccountCurrency", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.getAccountCurrency());
        }));

        env.defineFunction(BSLFunction.builtIn("AccountNumber", "long", (args, environment) -> {
            // Returned as a long, so large account numbers are kept whole here, unlike
            // AccountInfoInteger.
            return BSLValue.fromLong(bridge.getAccountNumber());
        }));

        env.defineFunction(BSLFunction.builtIn("AccountLeverage", "int", (args, environment) -> {
            return BSLValue.fromInt(bridge.getAccountLeverage());
        }));

        env.defineFunction(BSLFunction.builtIn("AccountCompany", "string", (args, environment) -> {
            // Fixed text, not data from the bridge; AccountName below is fixed in the same way.
            return BSLValue.fromString("BSTrader");
        }));

        env.defineFunction(BSLFunction.builtIn("AccountName", "string", (args, environment) -> {
            return BSLValue.fromString("Trader");
        }));

        // New Account functions (MQL5/Built-in)
        env.defineFunction(BSLFunction.builtIn("AccountFreeMarginCheck", "double", (args, environment) -> {
            // Return free margin, falling back to the cached value
            double val = bridge.getAccountFreeMargin();
            // The arguments are ignored; the result is the current free margin with the same zero
            // fallback as AccountFreeMargin.
            if (val == 0.0)
                val = cachedFreeMargin;
            return BSLValue.fromDouble(val);
        }));

        // AccountInfoDouble - MQL5 Account property getter
        // AccountInfoInteger - MQL5 Account property getter
        // AccountInfoString - MQL5 Account property getter
        env.defineFunction(BSLFunction.builtIn("AccountInfoDouble", "double", (args, environment) -> {
            // The property id argument is ignored, so every AccountInfoDouble query returns the
            // balance.
            double val = bridge.getAccountBalance(); // Default balance
            if (val == 0.0)
                val = cachedBalance;
            return BSLValue.fromDouble(val);
        }));

        env.defineFunction(BSLFunction.builtIn("AccountInfoInteger", "int", (args, environment) -> {
            // The account number is narrowed to int, so a number above Integer.MAX_VALUE wraps to
            // a different value.
            return BSLValue.fromInt((int) bridge.getAccountNumber());
        }));

        env.defineFunction(BSLFunction.builtIn("AccountInfoString", "string", (args, environment) -> {
            // The property id is ignored; every query returns the same fixed text.
            return BSLValue.fromString("BSTrader");
        }));

        // AccountStopoutLevel - MQL5 Stopout level percentage
        env.defineFunction(BSLFunction.builtIn("AccountStopoutLevel", "double", (args, environment) -> {
            // A fixed 50 percent; the bridge is not asked.
            return BSLValue.fromDouble(50.0); // 50% stop out
        }));

        // AccountStopoutMode - MQL5 Stopout mode
        env.defineFunction(BSLFunction.builtIn("AccountStopoutMode", "int", (args, environment) -> {
            return BSLValue.fromInt(0); // Margin level
        }));

        env.defineFunction(BSLFunction.builtIn("OrderSend", "int", (args, environment) -> {
            // Block order sending when auto trading is off
            if (!autoTradingEnabled) {
                // The first gate. With Auto Trading off, nothing else runs, so no duplicate-window
                // entry is recorded either.
                return BSLValue.fromLong(-1);
            }
            // At least six arguments are required, so slippage and stop loss always come from the
            // script and the length checks for indexes 4 and 5 below always pass; take profit,
            // comment and magic still fall back to 0.0, "BSL Robot" and 0.
            if (args.length < 6)
                return BSLValue.fromLong(-1);

            String symbolArg = args[0].asString();
            int type = (int) args[1].asLong();
            double lots = args[2].asDouble();
            double price = args[3].asDouble();
            int slippage = args.length > 4 ? (int) args[4].asLong() : 3;
            double sl = args.length > 5 ? args[5].asDouble() : 0.0;
            double tp = args.length > 6 ? args[6].asDouble() : 0.0;
            String comment = args.length > 7 ? args[7].asString() : "BSL Robot";
            int magic = args.length > 8 ? (int) args[8].asLong() : 0;

            // ===== LOT SIZE VALIDATION =====
            // Reject orders with zero or negative volume
            if (lots <= 0) {
                // Catches zero, negative and rounded-down lot sizes before any timestamp is
                // stored, so a rejected volume does not start the duplicate window.
                System.out.println("⚠️ OrderSend BLOCKED: Invalid volume " + lots + " for " + symbolArg);
                return BSLValue.fromLong(-1);
            }

            // ===== SYMBOL VALIDATION =====
            if (symbolArg == null || symbolArg.isEmpty()) {
                // asString on the first argument is then checked for null and emptiness; an empty
                // symbol never reaches the bridge.
                System.out.println("\u26a0\ufe0f OrderSend BLOCKED: Empty symbol");
                return BSLValue.fromLong(-1);
            }

            // ===== ORDER DEDUPLICATION =====
            // Suppress repeated orders for the same symbol+type+magic within 1 second
            String orderKey = symbolArg + "_" + type + "_" + magic;
            // The window is per symbol, type and magic across all robots, since the map belongs to
            // the engine: two robots with the same magic on one symbol share it.
            long now = System.currentTimeMillis();
            Long lastSend = lastOrderSendTime.get(orderKey);
            if (lastSend != null && (now - lastSend) < ORDER_SEND_MIN_INTERVAL_MS) {
                return BSLValue.fromLong(-2); // Duplicate order suppressed
            }
            // The time is recorded before the direction and live-trading gates, so an order
            // blocked there still suppresses a retry with the same key for the next second.
            lastOrderSendTime.put(orderKey, now);

            // ===== TRADE DIRECTION FILTER =====
            // Check if this direction is allowed
            if ((type == 0 || type == 2 || type == 4) && context != null && !context.canOpenBuy()) {
                // Limit and stop buys (2 and 4) are blocked along with market buys when the
                // context allows only shorts.
                System.out.println("\u26a0\ufe0f OrderSend BLOCKED: Only Short allowed");
                return BSLValue.fromLong(-1);
            }
            if ((type == 1 || type == 3 || type == 5) && context != null && !context.canOpenSell()) {
                System.out.println("\u26a0\ufe0f OrderSend BLOCKED: Only Long allowed");
                return BSLValue.fromLong(-1);
            }

            // ===== LIVE TRADING FILTER =====
            if (context != null && !context.isLiveTradingAllowed()) {
                // Checked after the direction filter, so with both blocks active the console shows
                // the direction message.
                System.out.println("\u26a0\ufe0f OrderSend BLOCKED: Live trading disabled");
                return BSLValue.fromLong(-1);
            }

            // ===== ROUTE BASED ON ORDER TYPE =====
            // OP_BUYLIMIT(2), OP_SELLLIMIT(3), OP_BUYSTOP(4), OP_SELLSTOP(5)
            // go through the ASYNC path
            // OP_BUY(0), OP_SELL(1) go through SYNC immediate market order
            if (type >= 2) {
                // Pending types, including 6 and 7, return whatever orderSendAsync returns. No
                // ticket-magic registration or chart push happens on this path.
                return BSLValue.fromLong(bridge.orderSendAsync(symbolArg, type, lots, price, slippage, sl, tp, comment, magic));
            }

            // Market orders block the calling thread until the bridge answers; during OnTick this
            // also holds the bridge monitor.
            long ticket = bridge.orderSend(symbolArg, type, lots, price, slippage, sl, tp, comment, magic);
            // Register ticket→magic mapping for magic-based filtering
            if (ticket > 0) {
                // Recorded only for positive tickets, so a later filter by magic number can match
                // the new position.
                bridge.registerTicketMagic(ticket, magic);
                // Push live position update to charts
                try {
                    MainController mc = MainController.getInstance();
                    // Queued on the JavaFX thread; OrderSend returns without waiting for the
                    // charts to redraw.
                    if (mc != null) Platform.runLater(mc::pushTradesToAllCharts);
                } catch (Exception ignored) {}
            }
            return BSLValue.fromLong(ticket);
        }));

        // Fewer than three arguments return false without contacting the bridge.
        env.defineFunction(BSLFunction.builtIn("OrderClose", "bool", (args, environment) -> {
            if (args.length < 3)
                return BSLValue.fromBool(false);

            long ticket = args[0].asLong();
            double lots = args[1].asDouble();
            double price = args[2].asDouble();
            int slippage = 3; // Default slippage

            // Optional 4th parameter: slippage, accepted only within 0..1000
            if (args.length > 3) {
                // Example: 5000 or -1 is ignored and the default 3 is used; 20 is passed as 20.
                long reqSlippage = args[3].asLong();
                if (reqSlippage >= 0 && reqSlippage <= 1000) {
                    slippage = (int) reqSlippage;
                }
            }

            // No Auto Trading, direction or live-trading gate applies to closing, so scripts can
            // close positions while Auto Trading is off, as long as OnTick still runs.
            boolean result = bridge.orderClose(ticket, lots, price, slippage);

            return BSLValue.fromBool(result);
        }));

        env.defineFunction(BSLFunction.builtIn("OrderModify", "bool", (args, environment) -> {
            // All four arguments are required, and there is no Auto Trading gate.
            if (args.length < 4)
                return BSLValue.fromBool(false);

            long ticket = args[0].asLong();
            double price = args[1].asDouble();
            double sl = args[2].asDouble();
            double tp = args[3].asDouble();

            boolean result = bridge.orderModify(ticket, price, sl, tp);

            return BSLValue.fromBool(result);
        }));

        env.defineFunction(BSLFunction.builtIn("OrderDelete", "bool", (args, environment) -> {
            // Deletes by ticket with no state or Auto Trading check.
            if (args.length < 1)
                return BSLValue.fromBool(false);

            long ticket = args[0].asLong();
            boolean result = bridge.orderDelete(ticket);

            return BSLValue.fromBool(result);
        }));

        env.defineFunction(BSLFunction.builtIn("OrderSelect", "bool", (args, environment) -> {
            // Changes the bridge-wide selection that every Order* getter below reads, so selecting
            // and reading must happen in one OnTick, under the bridge monitor.
            if (args.length < 2)
                return BSLValue.fromBool(false);

            int index = (int) args[0].asLong();
            int select = (int) args[1].asLong();
            // The pool defaults to 0, open trades, when the script passes only index and mode.
            int pool = args.length > 2 ? (int) args[2].asLong() : 0;

            boolean result = bridge.orderSelect(index, select, pool);

            return BSLValue.fromBool(result);
        }));

        env.defineFunction(BSLFunction.builtIn("OrdersTotal", "int", (args, environment) -> {
            // Counts through the bridge for all symbols as the bridge reports them; no per-robot
            // filter is applied here.
            return BSLValue.fromInt(bridge.ordersTotal());
        }));

        env.defineFunction(BSLFunction.builtIn("OrdersHistoryTotal", "int", (args, environment) -> {
            return BSLValue.fromInt(bridge.ordersHistoryTotal());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderTicket", "int", (args, environment) -> {
            // Declared "int" but built with fromLong, so tickets beyond the int range keep their
            // full value.
            return BSLValue.fromLong(bridge.orderTicket());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderSymbol", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.orderSymbol());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderType", "int", (args, environment) -> {
            return BSLValue.fromInt(bridge.orderType());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderLots", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderLots());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderOpenPrice", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderOpenPrice());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderClosePrice", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderClosePrice());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderStopLoss", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderStopLoss());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderTakeProfit", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderTakeProfit());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderProfit", "double", (args, environment) -> {
            // Every Order* getter reads the order most recently selected on the shared bridge by
            // any caller.
            return BSLValue.fromDouble(bridge.orderProfit());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderOpenTime", "datetime", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderOpenTime());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderCloseTime", "datetime", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderCloseTime());
        }));

        env.defineFunction(BSLFunction.builtIn("OrderComment", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.orderComment());
        }));

        // OrderMagicNumber - MQL4: returns magic attached to the selected order
        env.defineFunction(BSLFunction.builtIn("OrderMagicNumber", "int", (args, environment) -> {
            return BSLValue.fromInt(bridge.orderMagicNumber());
        }));

        // OrderCommission - MQL4: returns commission of the selected order
        env.defineFunction(BSLFunction.builtIn("OrderCommission", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderCommission());
        }));

        // OrderSwap - MQL4: returns swap of the selected order
        env.defineFunction(BSLFunction.builtIn("OrderSwap", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderSwap());
        }));

        // OrderPrint - MQL4: prints order information to the journal (no-op here)
        env.defineFunction(BSLFunction.builtIn("OrderPrint", "void", (args, environment) -> {
            // A no-op; nothing is written for the selected order.
            return BSLValue.voidValue();
        }));

        // OrderExpiration - MQL4: returns expiration date of pending order
        env.defineFunction(BSLFunction.builtIn("OrderExpiration", "datetime", (args, environment) -> {
            // Always 0, even for pending orders.
            return BSLValue.fromLong(0); // Expiration is not tracked
        }));

        // Print/Alert/Comment/printf
        env.defineFunction(BSLFunction.builtIn("Print", "void", (args, environment) -> {
            // Arguments are joined with no separator, so Print("Lots=", x) writes the two strings
            // back to back.
            StringBuilder sb = new StringBuilder();
            for (BSLValue arg : args) {
                sb.append(arg.asString());
            }
            String printMsg = sb.toString();
            // Write to the journal via BSLTradingBridge
            bridge.print(printMsg);
            return BSLValue.voidValue();
        }));

        // The context gate makes alerts follow the robot's settings; Print and Comment ignore that
        // setting.
        env.defineFunction(BSLFunction.builtIn("Alert", "void", (args, environment) -> {
            // Only fire if alerts are enabled in BSLContext
            if (context != null && !context.isAlertsEnabled()) {
                return BSLValue.voidValue();
            }
            StringBuilder sb = new StringBuilder();
            for (BSLValue arg : args) {
                sb.append(arg.asString());
            }
            String alertMsg = sb.toString();
            bridge.alert(alertMsg);
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("Comment", "void", (args, environment) -> {
            StringBuilder sb = new StringBuilder();
            for (BSLValue arg : args) {
                sb.append(arg.asString());
            }
            String commentText = sb.toString();
            // Show comment overlay on chart via the instance chart controller
            if (instance != null && instance.chartController instanceof SimpleChartController cc) {
                // Queued on the JavaFX thread because the controller updates chart nodes. The text
                // also goes to bridge.comment whether or not a chart is attached.
                Platform.runLater(() -> {
                    cc.setRobotComment(commentText);
                    cc.redrawAll();
                });
            }
            // Also pass it to the bridge
            bridge.comment(commentText);
            return BSLValue.voidValue();
        }));

        // printf(string, args...) - MQL4 formatted print.
        // Only the format string is printed; the remaining args are ignored.
        env.defineFunction(BSLFunction.builtIn("printf", "void", (args, environment) -> {
            // Only the template is printed; with printf("x=%d", 5) the output is "x=%d" exactly.
            if (args.length > 0) {
                String template = args[0].asString();
                bridge.print(template);
            }
            return BSLValue.voidValue();
        }));

        // Error handling — MQL4 error codes
        env.defineFunction(BSLFunction.builtIn("GetLastError", "int", (args, environment) -> {
            // Reads the bridge's last error; whether reading resets it is up to the bridge.
            return BSLValue.fromInt(bridge.getLastError());
        }));

        env.defineFunction(BSLFunction.builtIn("ResetLastError", "void", (args, environment) -> {
            // Clears the error held by the shared bridge, so one robot's reset also clears another
            // robot's pending code.
            bridge.resetLastError();
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("ErrorDescription", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("Unknown error");
            // The code is narrowed to int first; unknown codes fall to the default, so 4000 gives
            // "Error 4000".
            int code = (int) args[0].asLong();
            String desc;
            switch (code) {
                case 0:
                    desc = "No error";
                    break;
                case 1:
                    desc = "No error, trade conditions not changed";
                    break;
                case 2:
                    desc = "Common error";
                    break;
                case 3:
                    desc = "Invalid trade parameters";
                    break;
                case 4:
                    desc = "Trade server is busy";
                    break;
                case 5:
                    desc = "Old version of the client terminal";
                    break;
                case 6:
                    desc = "No connection with trade server";
                    break;
                case 7:
                    desc = "Not enough rights";
                    break;
                case 8:
                    desc = "Too frequent requests";
                    break;
                case 9:
                    desc = "Malfunctional trade operation";
                    break;
                case 64:
                    desc = "Account disabled";
                    break;
                case 65:
                    desc = "Invalid account";
                    break;
                case 128:
                    desc = "Trade timeout";
                    break;
                case 129:
                    desc = "Invalid price";
                    break;
                case 130:
                    desc = "Invalid stops";
                    break;
                case 131:
                    desc = "Invalid trade volume";
                    break;
                case 132:
                    desc = "Market is closed";
                    break;
                case 133:
                    desc = "Trade is disabled";
                    break;
                case 134:
                    desc = "Not enough money";
                    break;
                case 135:
                    desc = "Price changed";
                    break;
                case 136:
                    desc = "Off quotes";
                    break;
                case 137:
                    desc = "Broker is busy";
                    break;
                case 138:
                    desc = "Requote";
                    break;
                case 139:
                    desc = "Order is locked";
                    break;
                case 140:
                    desc = "Buy orders only allowed";
                    break;
                case 141:
                    desc = "Too many requests";
                    break;
                case 145:
                    desc = "Modification denied because order is too close to market";
                    break;
                case 146:
                    desc = "Trade context is busy";
                    break;
                case 147:
                    desc = "Expirations are denied by broker";
                    break;
                case 148:
                    desc = "Too many open and pending orders";
                    break;
                case 149:
                    desc = "Hedging is prohibited";
                    break;
                case 150:
                    desc = "Prohibited by FIFO rules";
                    break;
                // Runtime errors (4xxx)
                case 4001:
                    desc = "Unexpected internal error";
                    break;
                case 4002:
                    desc = "Wrong function pointer";
                    break;
                case 4003:
                    desc = "Array index is out of range";
                    break;
                case 4050:
                    desc = "Invalid function parameters count";
                    break;
                case 4051:
                    desc = "Invalid function parameter value";
                    break;
                case 4055:
                    desc = "Custom indicator error";
                    break;
                case 4060:
                    desc = "Arrays are incompatible";
                    break;
                case 4062:
                    desc = "String parameter expected";
                    break;
                case 4063:
                    desc = "Integer parameter expected";
                    break;
                case 4064:
                    desc = "Double parameter expected";
                    break;
                case 4099:
                    desc = "End of file";
                    break;
                case 4100:
                    desc = "Some file error";
                    break;
                case 4101:
                    desc = "Wrong file name";
                    break;
                case 4102:
                    desc = "Too many opened files";
                    break;
                case 4103:
                    desc = "Cannot open file";
                    break;
                case 4104:
                    desc = "Incompatible access to a file";
                    break;
                case 4105:
                    desc = "No order selected";
                    break;
                case 4106:
                    desc = "Unknown symbol";
                    break;
                case 4107:
                    desc = "Invalid price parameter for trade function";
                    break;
                case 4108:
                    desc = "Invalid ticket";
                    break;
                case 4109:
                    desc = "Trade is not allowed";
                    break;
                case 4110:
                    desc = "Longs are not allowed";
                    break;
                case 4111:
                    desc = "Shorts are not allowed";
                    break;
                case 4200:
                    desc = "Object already exists";
                    break;
                case 4201:
                    desc = "Unknown object property";
                    break;
                case 4202:
                    desc = "Object does not exist";
                    break;
                case 4203:
                    desc = "Unknown object type";
                    break;
                case 4204:
                    desc = "No object name";
                    break;
                // Keeps the numeric code visible for any value not listed above.
                default:
                    desc = "Error " + code;
                    break;
            }
            return BSLValue.fromString(desc);
        }));

        // WindowExpertName, WindowRedraw (UI stubs)
        env.defineFunction(BSLFunction.builtIn("WindowExpertName", "string", (args, environment) -> {
            // Returns the file-derived robot name, so two robots from the same script report the
            // same name.
            return BSLValue.fromString(instance != null ? instance.robotName : "BSL Robot");
        }));

        // The chart is not redrawn here; ChartRedraw is the built-in that reaches the chart
        // controller.
        env.defineFunction(BSLFunction.builtIn("WindowRedraw", "void", (args, environment) -> {
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("Sleep", "void", (args, environment) -> {
            if (args.length > 0) {
                try {
                    // Blocks the scheduler thread. Called from OnTick, it does so while holding
                    // the bridge monitor, so every other robot's OnTick and OnTimer waits too. An
                    // interrupt or negative value is swallowed and the script continues.
                    long ms = args[0].asLong();
                    Thread.sleep(ms);
                } catch (Exception e) {
                    /* ignore */ }
            }
            return BSLValue.voidValue();
        }));

        // IsTradeAllowed — requires a context that allows live trading and Auto Trading on
        env.defineFunction(BSLFunction.builtIn("IsTradeAllowed", "bool", (args, environment) -> {
            // All three must hold: a context exists, it allows live trading, and Auto Trading is
            // on.
            boolean liveGate = context != null && context.isLiveTradingAllowed() && autoTradingEnabled;
            return BSLValue.fromBool(liveGate);
        }));

        // IsTesting — never a backtest here
        env.defineFunction(BSLFunction.builtIn("IsTesting", "bool", (args, environment) -> {
            // A fixed false.
            return BSLValue.fromBool(false);
        }));

        // IsOptimization — always false (no optimization runs)
        env.defineFunction(BSLFunction.builtIn("IsOptimization", "bool", (args, environment) -> {
            return BSLValue.fromBool(false);
        }));

        // IsDemo — always reports a demo account
        env.defineFunction(BSLFunction.builtIn("IsDemo", "bool", (args, environment) -> {
            // A fixed true, whatever account is connected.
            return BSLValue.fromBool(true);
        }));

        // IsConnected — whether the trading bridge is ready
        env.defineFunction(BSLFunction.builtIn("IsConnected", "bool", (args, environment) -> {
            // Reflects the bridge's readiness at call time.
            return BSLValue.fromBool(bridge.isReady());
        }));

        // IsExpertEnabled — follows the Auto Trading toggle
        env.defineFunction(BSLFunction.builtIn("IsExpertEnabled", "bool", (args, environment) -> {
            // Follows only the global flag; a paused robot that called this would still see true,
            // but paused robots receive no OnTick.
            return BSLValue.fromBool(autoTradingEnabled);
        }));

        // IsStopped — true to tell the robot to stop running. Only return true
        // if the robot is not running or the autoTradingEnabled flag is off.
        env.defineFunction(BSLFunction.builtIn("IsStopped", "bool", (args, environment) -> {
            // Checked first, so while Auto Trading is off every robot sees true, whatever its own
            // state. A robot inside OnTick is normally RUNNING, so the state branch mainly matters
            // after ExpertRemove.
            if (!autoTradingEnabled)
                return BSLValue.fromBool(true); // Auto Trading globally OFF -> stop
            if (instance != null && instance.state != RobotState.RUNNING)
                return BSLValue.fromBool(true); // Robot paused/error
            return BSLValue.fromBool(false); // Safe to trade
        }));

        // IsTradeContextBusy — always false
        env.defineFunction(BSLFunction.builtIn("IsTradeContextBusy", "bool", (args, environment) -> {
            // A fixed false; the bridge monitor around OnTick is not visible to the script.
            return BSLValue.fromBool(false);
        }));

        // IsVisualMode — always true
        env.defineFunction(BSLFunction.builtIn("IsVisualMode", "bool", (args, environment) -> {
            // A fixed true.
            return BSLValue.fromBool(true);
        }));

        // GetTickCount — current time in milliseconds (timing code)
        env.defineFunction(BSLFunction.builtIn("GetTickCount", "int", (args, environment) -> {
            // Returns epoch milliseconds as a long despite the "int" declaration; the difference
            // between two calls gives elapsed milliseconds, but the value itself is not time since
            // startup.
            return BSLValue.fromLong(System.currentTimeMillis());
        }));

        // UninitializeReason — always 0
        env.defineFunction(BSLFunction.builtIn("UninitializeReason", "int", (args, environment) -> {
            // A fixed 0, the same reason detachRobot passes to OnDeinit.
            return BSLValue.fromInt(0);
        }));

        // Notification functions — MQL4 compatible
        env.defineFunction(BSLFunction.builtIn("PlaySound", "void", (args, environment) -> {
            // Sound, mail and notification calls are accepted and do nothing.
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("SendMail", "void", (args, environment) -> {
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("SendNotification", "void", (args, environment) -> {
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("MessageBox", "int", (args, environment) -> {
            // Always 1, which equals IDOK.
            return BSLValue.fromInt(1); // IDOK
        }));

        // Terminal info (MQL4)
        env.defineFunction(BSLFunction.builtIn("TerminalInfoInteger", "int", (args, environment) -> {
            // A fixed 0 for every property; the string variant below returns fixed text.
            return BSLValue.fromInt(0);
        }));

        env.defineFunction(BSLFunction.builtIn("TerminalInfoDouble", "double", (args, environment) -> {
            return BSLValue.fromDouble(0.0);
        }));

        env.defineFunction(BSLFunction.builtIn("TerminalInfoString", "string", (args, environment) -> {
            return BSLValue.fromString("BSTrader");
        }));

        // Time functions — datetime is Unix seconds (1970-based).
        env.defineFunction(BSLFunction.builtIn("TimeCurrent", "datetime", (args, environment) -> {
            // Epoch seconds in UTC; TimeGMT returns the same value.
            return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
        }));
        env.defineFunction(BSLFunction.builtIn("TimeLocal", "datetime", (args, environment) -> {
            // The local wall-clock time read as if it were UTC, so the result differs from
            // TimeCurrent by the zone offset; at UTC+2 it is 7200 seconds larger.
            return BSLValue.fromLong(LocalDateTime.now().toEpochSecond(ZoneOffset.UTC));
        }));
        env.defineFunction(BSLFunction.builtIn("TimeGMT", "datetime", (args, environment) -> {
            return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
        }));
        env.defineFunction(BSLFunction.builtIn("TimeYear", "int", (args, environment) -> {
            // Any argument is ignored; these return parts of today's local date or time, not of a
            // passed timestamp.
            return BSLValue.fromInt(LocalDate.now().getYear());
        }));

        env.defineFunction(BSLFunction.builtIn("TimeMonth", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalDate.now().getMonthValue());
        }));

        env.defineFunction(BSLFunction.builtIn("TimeDay", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalDate.now().getDayOfMonth());
        }));

        env.defineFunction(BSLFunction.builtIn("TimeDayOfWeek", "int", (args, environment) -> {
            // java.time numbering: Monday is 1 and Sunday is 7.
            return BSLValue.fromInt(LocalDate.now().getDayOfWeek().getValue());
        }));

        env.defineFunction(BSLFunction.builtIn("TimeHour", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalTime.now().getHour());
        }));

        env.defineFunction(BSLFunction.builtIn("TimeMinute", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalTime.now().getMinute());
        }));

        env.defineFunction(BSLFunction.builtIn("TimeSeconds", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalTime.now().getSecond());
        }));

        env.defineFunction(BSLFunction.builtIn("DayOfWeek", "int", (args, environment) -> {
            // 1=Monday .. 7=Sunday
            return BSLValue.fromInt(LocalDate.now().getDayOfWeek().getValue());
        }));
        env.defineFunction(BSLFunction.builtIn("DayOfYear", "int", (args, environment) -> {
            // 1 for the first day of the year, up to 365 or 366.
            return BSLValue.fromInt(LocalDate.now().getDayOfYear());
        }));

        // Short alias forms
        env.defineFunction(BSLFunction.builtIn("Day", "int", (args, environment) -> {
            // Argument-free forms that return the same values as TimeDay, TimeMonth, TimeYear,
            // TimeHour, TimeMinute and TimeSeconds.
            return BSLValue.fromInt(LocalDate.now().getDayOfMonth());
        }));

        env.defineFunction(BSLFunction.builtIn("Month", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalDate.now().getMonthValue());
        }));

        env.defineFunction(BSLFunction.builtIn("Year", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalDate.now().getYear());
        }));

        env.defineFunction(BSLFunction.builtIn("Hour", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalTime.now().getHour());
        }));

        env.defineFunction(BSLFunction.builtIn("Minute", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalTime.now().getMinute());
        }));

        env.defineFunction(BSLFunction.builtIn("Seconds", "int", (args, environment) -> {
            return BSLValue.fromInt(LocalTime.now().getSecond());
        }));

        // Math functions
        env.defineFunction(BSLFunction.builtIn("MathAbs", "double", (args, environment) -> {
            // Missing arguments default to 0 for most math functions; MathLog and MathLog10
            // default to 1 and so return 0.
            return BSLValue.fromDouble(Math.abs(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathSqrt", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.sqrt(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathPow", "double", (args, environment) -> {
            double base = args.length > 0 ? args[0].asDouble() : 0;
            double exp = args.length > 1 ? args[1].asDouble() : 0;
            return BSLValue.fromDouble(Math.pow(base, exp));
        }));

        env.defineFunction(BSLFunction.builtIn("MathLog", "double", (args, environment) -> {
            // A non-positive argument gives NaN or negative infinity as Math.log does; no error is
            // raised.
            return BSLValue.fromDouble(Math.log(args.length > 0 ? args[0].asDouble() : 1));
        }));

        env.defineFunction(BSLFunction.builtIn("MathExp", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.exp(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathFloor", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.floor(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathCeil", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.ceil(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathRound", "double", (args, environment) -> {
            // Math.round rounds half up toward positive infinity, so 2.5 gives 3 and -2.5 gives
            // -2; the long result is returned as a double.
            return BSLValue.fromDouble(Math.round(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathMax", "double", (args, environment) -> {
            double a = args.length > 0 ? args[0].asDouble() : 0;
            double b = args.length > 1 ? args[1].asDouble() : 0;
            return BSLValue.fromDouble(Math.max(a, b));
        }));

        env.defineFunction(BSLFunction.builtIn("MathMin", "double", (args, environment) -> {
            double a = args.length > 0 ? args[0].asDouble() : 0;
            double b = args.length > 1 ? args[1].asDouble() : 0;
            return BSLValue.fromDouble(Math.min(a, b));
        }));

        env.defineFunction(BSLFunction.builtIn("MathRand", "int", (args, environment) -> {
            // Values from 0 to 32767 inclusive, since Math.random() is below 1 and the product is
            // truncated.
            return BSLValue.fromInt((int) (Math.random() * 32768));
        }));

        // MathSrand() - seed random number generator (no-op)
        env.defineFunction(BSLFunction.builtIn("MathSrand", "void", (args, environment) -> {
            // A no-op, so MathRand sequences cannot be repeated by seeding.
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("MathSin", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.sin(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathCos", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.cos(args.length > 0 ? args[0].asDouble() : 0));
        }));

        env.defineFunction(BSLFunction.builtIn("MathTan", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.tan(args.length > 0 ? args[0].asDouble() : 0));
        }));

        // With fewer than two arguments, the first argument comes back unchanged, or 0 when there
        // is none.
        env.defineFunction(BSLFunction.builtIn("NormalizeDouble", "double", (args, environment) -> {
            if (args.length < 2)
                return args.length > 0 ? args[0] : BSLValue.fromDouble(0);
            double value = args[0].asDouble();
            int digits = (int) args[1].asLong();
            // Example: 1.234567 with 5 digits gives factor 100000, round(123456.7) = 123457,
            // result 1.23457. Negative digits round to tens: 123.456 with -1 gives 120.
            double factor = Math.pow(10, digits);
            return BSLValue.fromDouble(Math.round(value * factor) / factor);
        }));

        // String functions
        env.defineFunction(BSLFunction.builtIn("StringLen", "int", (args, environment) -> {
            // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts
            // as 2.
            String str = args.length > 0 ? args[0].asString() : "";
            return BSLValue.fromInt(str.length());
        }));

        env.defineFunction(BSLFunction.builtIn("StringSubstr", "string", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromString("");
            String src = args[0].asString();
            int start = (int) args[1].asLong();
            // Without a length it runs to the end. Example: ("EURUSD", 3) gives "USD", ("EURUSD",
            // 2, 100) gives "RUSD", and a start of 6 or more gives "".
            int length = args.length > 2 ? (int) args[2].asLong() : src.length() - start;
            if (start < 0 || start >= src.length())
                return BSLValue.fromString("");
            int end = Math.min(start + length, src.length());
            return BSLValue.fromString(src.substring(start, end));
        }));

        env.defineFunction(BSLFunction.builtIn("StringFind", "int", (args, environment) -> {
            // No start-position argument is read; the search always begins at index 0 and returns
            // -1 when not found.
            if (args.length < 2)
                return BSLValue.fromInt(-1);
            String src = args[0].asString();
            String search = args[1].asString();
            return BSLValue.fromInt(src.indexOf(search));
        }));

        // StringConcatenate - MQL4: concatenates all arguments into a single string
        env.defineFunction(BSLFunction.builtIn("StringConcatenate", "string", (args, environment) -> {
            // Same joining as Print, but the result is returned instead of written.
            StringBuilder sb = new StringBuilder();
            for (BSLValue v : args) {
                sb.append(v.asString());
            }
            return BSLValue.fromString(sb.toString());
        }));

        env.defineFunction(BSLFunction.builtIn("IntegerToString", "string", (args, environment) -> {
            // Goes through asLong, so the result follows BSLValue's integer conversion of the
            // argument.
            return BSLValue.fromString(args.length > 0 ? String.valueOf(args[0].asLong()) : "0");
        }));

        env.defineFunction(BSLFunction.builtIn("DoubleToString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("0");
            int digits = args.length > 1 ? (int) args[1].asLong() : 8;
            // Locale.ROOT keeps '.' as the decimal separator on every system: (1.5, 2) gives
            // "1.50", and a missing digit count means 8.
            return BSLValue.fromString(String.format(Locale.ROOT, "%." + digits + "f", args[0].asDouble()));
        }));

        // DoubleToStr — MQL4 alias for DoubleToString
        env.defineFunction(BSLFunction.builtIn("DoubleToStr", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("0");
            int digits = args.length > 1 ? (int) args[1].asLong() : 8;
            // Same formatting as DoubleToString.
            return BSLValue.fromString(String.format(Locale.ROOT, "%." + digits + "f", args[0].asDouble()));
        }));

        // StringToInteger — parse string to long integer
        env.defineFunction(BSLFunction.builtIn("StringToInteger", "int", (args, environment) -> {
            // Any failure returns 0: "12.5" fails Long.parseLong, and a call with no arguments
            // throws an index error that is caught the same way.
            try {
                String s = args[0].asString().trim();
                return BSLValue.fromLong(Long.parseLong(s));
            } catch (Exception e) {
                return BSLValue.fromInt(0);
            }
        }));

        // StrToInteger — MQL4 alias for StringToInteger
        env.defineFunction(BSLFunction.builtIn("StrToInteger", "int", (args, environment) -> {
            try {
                String s = args[0].asString().trim();
                // Same parsing and zero fallback as StringToInteger.
                return BSLValue.fromLong(Long.parseLong(s));
            } catch (Exception e) {
                return BSLValue.fromInt(0);
            }
        }));

        // StringToDouble — parse string to double
        env.defineFunction(BSLFunction.builtIn("StringToDouble", "double", (args, environment) -> {
            try {
                String s = args[0].asString().trim();
                // Failures return 0.0, so a bad string cannot be told apart from a real "0".
                return BSLValue.fromDouble(Double.parseDouble(s));
            } catch (Exception e) {
                return BSLValue.fromDouble(0.0);
            }
        }));

        // StrToDouble — MQL4 alias for StringToDouble
        env.defineFunction(BSLFunction.builtIn("StrToDouble", "double", (args, environment) -> {
            try {
                String s = args[0].asString().trim();
                // Same parsing and fallback as StringToDouble.
                return BSLValue.fromDouble(Double.parseDouble(s));
            } catch (Exception e) {
                return BSLValue.fromDouble(0.0);
            }
        }));

        // StrToTime — parse date string "yyyy.MM.dd HH:mm:ss" to Unix timestamp
        env.defineFunction(BSLFunction.builtIn("StrToTime", "datetime", (args, environment) -> {
            // Without an argument, and after every failed parse, the current time in epoch seconds
            // is returned rather than 0.
            if (args.length < 1)
                return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
            String s = args[0].asString().trim();
            // Try common formats
            try {
                // Tried in order, and parsed text is treated as UTC. The date-only pattern cannot
                // build a LocalDateTime, so dotted dates without a time fail here and are handled
                // by the LocalDate attempt below.
                DateTimeFormatter[] fmts = {
                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"),
                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm"),
                        DateTimeFormatter.ofPattern("yyyy.MM.dd"),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
                };
                for (DateTimeFormatter fmt : fmts) {
                    try {
                        LocalDateTime ldt = LocalDateTime.parse(s, fmt);
                        return BSLValue.fromLong(ldt.toEpochSecond(ZoneOffset.UTC));
                    } catch (Exception ignored) {
                    }
                }
                // Try date-only
                try {
                    // A dotted date alone becomes midnight UTC of that day; dashed dates without a
                    // time are not handled and fall through to the current time.
                    LocalDate ld = LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyy.MM.dd"));
                    return BSLValue.fromLong(ld.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
        }));

        // StringToTime — alias for StrToTime
        env.defineFunction(BSLFunction.builtIn("StringToTime", "datetime", (args, environment) -> {
            // Only dotted text with a time part parses; any other text, including a date without
            // time, returns the current time.
            if (args.length < 1)
                return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
            String s = args[0].asString().trim();
            try {
                DateTimeFormatter[] fmts = {
                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"),
                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm"),
                        DateTimeFormatter.ofPattern("yyyy.MM.dd"),
                };
                for (DateTimeFormatter fmt : fmts) {
                    try {
                        LocalDateTime ldt = LocalDateTime.parse(s, fmt);
                        return BSLValue.fromLong(ldt.toEpochSecond(ZoneOffset.UTC));
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
        }));

        // TimeToStr — format Unix timestamp to string "yyyy.MM.dd HH:mm"
        env.defineFunction(BSLFunction.builtIn("TimeToStr", "string", (args, environment) -> {
            // Example modes: 7, the default, and 5 give "yyyy.MM.dd HH:mm"; 1 gives the date; 2, 4
            // and 6 give "HH:mm". Seconds are never printed, and the timestamp is read as UTC.
            long ts = args.length > 0 ? args[0].asLong() : System.currentTimeMillis() / 1000L;
            int mode = args.length > 1 ? (int) args[1].asLong() : 7; // TIME_DATE | TIME_MINUTES |
                                                                     // TIME_SECONDS
            LocalDateTime ldt = LocalDateTime.ofEpochSecond(ts, 0, ZoneOffset.UTC);
            // TIME_DATE=1, TIME_MINUTES=2, TIME_SECONDS=4
            if ((mode & 1) != 0 && (mode & 6) == 0) {
                // Date only
                return BSLValue.fromString(ldt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")));
            } else if ((mode & 6) != 0 && (mode & 1) == 0) {
                // Time only
                return BSLValue.fromString(ldt.format(DateTimeFormatter.ofPattern("HH:mm")));
            } else {
                // Date and time (default)
                return BSLValue
                        .fromString(ldt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")));
            }
        }));

        // TimeToString — always formats as "yyyy.MM.dd HH:mm"
        env.defineFunction(BSLFunction.builtIn("TimeToString", "string", (args, environment) -> {
            // Any mode argument is ignored; the output always has date, hours and minutes.
            long ts = args.length > 0 ? args[0].asLong() : System.currentTimeMillis() / 1000L;
            LocalDateTime ldt = LocalDateTime.ofEpochSecond(ts, 0, ZoneOffset.UTC);
            return BSLValue.fromString(ldt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")));
        }));

        // StringReplace — replace all occurrences (MQL4 modifies string in-place)
        env.defineFunction(BSLFunction.builtIn("StringReplace", "int", (args, environment) -> {
            // Fewer than three arguments, or an empty search string, return 0 and leave the text
            // unchanged.
            if (args.length < 3)
                return BSLValue.fromInt(0);
            String src = args[0].asString();
            String find = args[1].asString();
            String replace = args[2].asString();
            if (find.isEmpty())
                return BSLValue.fromInt(0);
            int count = 0;
            StringBuilder sb = new StringBuilder();
            int idx = 0;
            int next;
            // Scan forward so text produced by the replacement is not replaced again
            while ((next = src.indexOf(find, idx)) != -1) {
                // Example: "aaa" with "aa" replaced by "a" finds one match at index 0, resumes at
                // index 2 and gives "aa" with a count of 1.
                sb.append(src, idx, next).append(replace);
                idx = next + find.length();
                count++;
            }
            sb.append(src.substring(idx));
            // Modify string in-place (MQL4 behavior)
            if (count > 0)
                args[0] = BSLValue.fromString(sb.toString());
            return BSLValue.fromInt(count);
        }));

        // StringTrimLeft / StringTrimRight
        env.defineFunction(BSLFunction.builtIn("StringTrimLeft", "string", (args, environment) -> {
            // The regexes remove leading or trailing whitespace only; inner spaces stay.
            return BSLValue.fromString(args.length > 0 ? args[0].asString().replaceAll("^\\s+", "") : "");
        }));
        env.defineFunction(BSLFunction.builtIn("StringTrimRight", "string", (args, environment) -> {
            return BSLValue.fromString(args.length > 0 ? args[0].asString().replaceAll("\\s+$", "") : "");
        }));
        env.defineFunction(BSLFunction.builtIn("StringToLower", "string", (args, environment) -> {
            // Case conversion uses the JVM's default locale.
            return BSLValue.fromString(args.length > 0 ? args[0].asString().toLowerCase() : "");
        }));
        env.defineFunction(BSLFunction.builtIn("StringToUpper", "string", (args, environment) -> {
            return BSLValue.fromString(args.length > 0 ? args[0].asString().toUpperCase() : "");
        }));

        // StringFormat — printf-style formatting
        env.defineFunction(BSLFunction.builtIn("StringFormat", "string", (args, environment) -> {
            // Whole-number doubles are passed as Long, so %d works for 5.0. Any formatter
            // exception, such as %f meeting such a Long, returns the template unchanged.
            if (args.length < 1)
                return BSLValue.fromString("");
            String fmt = args[0].asString();
            // Build Java format args
            try {
                Object[] javaArgs = new Object[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    BSLValue v = args[i];
                    if (v.isString())
                        javaArgs[i - 1] = v.asString();
                    else if (v.asDouble() == Math.floor(v.asDouble()) && !Double.isInfinite(v.asDouble()))
                        javaArgs[i - 1] = v.asLong();
                    else
                        javaArgs[i - 1] = v.asDouble();
                }
                return BSLValue.fromString(String.format(fmt, javaArgs));
            } catch (Exception e) {
                return BSLValue.fromString(fmt);
            }
        }));

        // StringGetCharacter — get UTF-16 char code at position
        env.defineFunction(BSLFunction.builtIn("StringGetCharacter", "int", (args, environment) -> {
            // Positions outside the string return 0 instead of raising an error.
            if (args.length < 2)
                return BSLValue.fromInt(0);
            String s = args[0].asString();
            int pos = (int) args[1].asLong();
            if (pos < 0 || pos >= s.length())
                return BSLValue.fromInt(0);
            // Returns the UTF-16 code unit at the position, not a full code point.
            return BSLValue.fromInt((int) s.charAt(pos));
        }));

        // CharToStr / CharToString — convert char code to string
        env.defineFunction(BSLFunction.builtIn("CharToStr", "string", (args, environment) -> {
            // Casting to char keeps only the low 16 bits of the code.
            if (args.length < 1)
                return BSLValue.fromString("");
            return BSLValue.fromString(String.valueOf((char) (int) args[0].asLong()));
        }));
        env.defineFunction(BSLFunction.builtIn("CharToString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("");
            return BSLValue.fromString(String.valueOf((char) (int) args[0].asLong()));
        }));

        // StringSetCharacter — stub, the string is not modified
        env.defineFunction(BSLFunction.builtIn("StringSetCharacter", "bool", (args, environment) -> {
            // Returns true but leaves the string unchanged.
            return BSLValue.fromBool(true);
        }));

        // StringInit — stub
        env.defineFunction(BSLFunction.builtIn("StringInit", "bool", (args, environment) -> {
            // A stub that always returns true.
            return BSLValue.fromBool(true);
        }));

        // StringSplit — split string by delimiter character
        // Only the number of parts is returned; no result array is filled
        env.defineFunction(BSLFunction.builtIn("StringSplit", "int", (args, environment) -> {
            // Only the part count is returned; no result array is filled.
            if (args.length < 2)
                return BSLValue.fromInt(0);
            String src = args[0].asString();
            String delim = String.valueOf((char) (int) args[1].asLong());
            // The delimiter is a single char built from a code and quoted, so "." or "|" split
            // literally. Limit -1 keeps empty parts: "a,b,,c" on 44 gives 4, and "" gives 1.
            String[] parts = src.split(Pattern.quote(delim), -1);
            return BSLValue.fromInt(parts.length);
        }));

        // ShortToString / ShortArrayToString — convert short to string
        env.defineFunction(BSLFunction.builtIn("ShortToString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("");
            // Converts one code, exactly as CharToStr does.
            return BSLValue.fromString(String.valueOf((char) (int) args[0].asLong()));
        }));
        // ShortArrayToString — stub (converts array of shorts to string)
        env.defineFunction(BSLFunction.builtIn("ShortArrayToString", "string", (args, environment) -> {
            // Fixed results; no array is read or written.
            return BSLValue.fromString("");
        }));
        // StringToShortArray — stub
        env.defineFunction(BSLFunction.builtIn("StringToShortArray", "int", (args, environment) -> {
            return BSLValue.fromInt(0);
        }));

        // Math functions (extended)
        env.defineFunction(BSLFunction.builtIn("MathLog10", "double", (args, environment) -> {
            // Defaults to 1 when no argument is given, so the result is 0.
            return BSLValue.fromDouble(Math.log10(args.length > 0 ? args[0].asDouble() : 1));
        }));
        env.defineFunction(BSLFunction.builtIn("MathMod", "double", (args, environment) -> {
            // Java's % keeps the dividend's sign: -7 mod 3 gives -1, and a zero divisor gives NaN.
            if (args.length < 2)
                return BSLValue.fromDouble(0);
            double a = args[0].asDouble(), b = args[1].asDouble();
            return BSLValue.fromDouble(a % b);
        }));
        // Inputs outside -1 to 1 give NaN, as Math.asin and Math.acos do.
        env.defineFunction(BSLFunction.builtIn("MathArcsin", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.asin(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("MathArccos", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.acos(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("MathArctan", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.atan(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("MathArctan2", "double", (args, environment) -> {
            // Argument order is (y, x), as in Math.atan2.
            if (args.length < 2)
                return BSLValue.fromDouble(0);
            return BSLValue.fromDouble(Math.atan2(args[0].asDouble(), args[1].asDouble()));
        }));
        // False for NaN and both infinities; a call with no argument also returns false.
        env.defineFunction(BSLFunction.builtIn("MathIsValidNumber", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            double v = args[0].asDouble();
            return BSLValue.fromBool(!Double.isNaN(v) && !Double.isInfinite(v));
        }));

        // Built-in math shorthand functions
        env.defineFunction(BSLFunction.builtIn("fabs", "double", (args, environment) -> {
            // Short aliases with the same defaults and results as the Math* functions above.
            return BSLValue.fromDouble(Math.abs(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("acos", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.acos(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("asin", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.asin(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("atan", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.atan(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("ceil", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.ceil(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("floor", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.floor(args.length > 0 ? args[0].asDouble() : 0));
        }));
        // Same as MathMod, with the same sign rule.
        env.defineFunction(BSLFunction.builtIn("fmod", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0);
            return BSLValue.fromDouble(args[0].asDouble() % args[1].asDouble());
        }));
        // Unlike MathMax and MathMin, these need two arguments and otherwise return 0.
        env.defineFunction(BSLFunction.builtIn("fmin", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0);
            return BSLValue.fromDouble(Math.min(args[0].asDouble(), args[1].asDouble()));
        }));
        env.defineFunction(BSLFunction.builtIn("fmax", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0);
            return BSLValue.fromDouble(Math.max(args[0].asDouble(), args[1].asDouble()));
        }));
        env.defineFunction(BSLFunction.builtIn("log", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.log(args.length > 0 ? args[0].asDouble() : 1));
        }));
        env.defineFunction(BSLFunction.builtIn("log10", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.log10(args.length > 0 ? args[0].asDouble() : 1));
        }));
        env.defineFunction(BSLFunction.builtIn("exp", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.exp(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("pow", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0);
            return BSLValue.fromDouble(Math.pow(args[0].asDouble(), args[1].asDouble()));
        }));
        env.defineFunction(BSLFunction.builtIn("sqrt", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.sqrt(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("sin", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.sin(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("cos", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.cos(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("tan", "double", (args, environment) -> {
            return BSLValue.fromDouble(Math.tan(args.length > 0 ? args[0].asDouble() : 0));
        }));
        env.defineFunction(BSLFunction.builtIn("rand", "int", (args, environment) -> {
            // Same range as MathRand, 0 to 32767.
            return BSLValue.fromInt((int) (Math.random() * 32768));
        }));
        env.defineFunction(BSLFunction.builtIn("srand", "void", (args, environment) -> {
            // A no-op, like MathSrand.
            return BSLValue.voidValue();
        }));

        // Color functions
        env.defineFunction(BSLFunction.builtIn("ColorToString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("0,0,0");
            int colorInt = (int) args[0].asLong();
            // Example: 0xFFA500 gives r = 255, g = 165, b = 0, so "255,165,0".
            int r = (colorInt >> 16) & 0xFF;
            int g = (colorInt >> 8) & 0xFF;
            int b = colorInt & 0xFF;
            return BSLValue.fromString(r + "," + g + "," + b);
        }));

        // Anything other than exactly three numeric parts returns 0, which is also the value of
        // black.
        env.defineFunction(BSLFunction.builtIn("StringToColor", "int", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromInt(0);
            String s = args[0].asString().trim();
            try {
                String[] parts = s.split(",");
                if (parts.length == 3) {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    // The parts are not range-checked, so "0,0,256" gives 256, which equals
                    // "0,1,0".
                    return BSLValue.fromInt((r << 16) | (g << 8) | b);
                }
            } catch (Exception ignored) {
            }
            return BSLValue.fromInt(0);
        }));

        // StringToCharArray — stub, returns the string length
        env.defineFunction(BSLFunction.builtIn("StringToCharArray", "int", (args, environment) -> {
            // Returns only the length; no char array is filled.
            if (args.length < 1)
                return BSLValue.fromInt(0);
            String src = args[0].asString();
            return BSLValue.fromInt(src.length());
        }));

        // CharArrayToString — stub
        env.defineFunction(BSLFunction.builtIn("CharArrayToString", "string", (args, environment) -> {
            // Returns the argument's string form; no array is read.
            if (args.length > 0)
                return BSLValue.fromString(args[0].asString());
            return BSLValue.fromString("");
        }));

        // TypeNameOf — get type name as string
        env.defineFunction(BSLFunction.builtIn("TypeNameOf", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("void");
            BSLValue v = args[0];
            if (v.isString())
                return BSLValue.fromString("string");
            if (v.isBool())
                return BSLValue.fromString("bool");
            if (v.isArray())
                return BSLValue.fromString("array");
            // Whole numbers are reported as int
            double d = v.asDouble();
            // Whole-valued numbers report "int": 3.0 gives "int" and 3.5 gives "double". NaN fails
            // the floor test and reports "double".
            if (d == Math.floor(d) && !Double.isInfinite(d))
                return BSLValue.fromString("int");
            return BSLValue.fromString("double");
        }));

        // EnumToString — convert integer to string (for enum printing)
        env.defineFunction(BSLFunction.builtIn("EnumToString", "string", (args, environment) -> {
            // Prints the numeric value, since no enum names are known here.
            if (args.length > 0)
                return BSLValue.fromString(String.valueOf(args[0].asLong()));
            return BSLValue.fromString("0");
        }));

        // typename() — simplified type name (string, bool or double)
        env.defineFunction(BSLFunction.builtIn("typename", "string", (args, environment) -> {
            // Unlike TypeNameOf, every numeric value reports "double", and arrays are not
            // recognized.
            if (args.length < 1)
                return BSLValue.fromString("void");
            BSLValue v = args[0];
            if (v.isString())
                return BSLValue.fromString("string");
            if (v.isBool())
                return BSLValue.fromString("bool");
            return BSLValue.fromString("double");
        }));

        // AccountServer — fixed server name
        env.defineFunction(BSLFunction.builtIn("AccountServer", "string", (args, environment) -> {
            // A fixed server text, matching CAccountInfo_Server.
            return BSLValue.fromString("BSTrader-Live");
        }));

        // AccountCredit — broker credit (MT4 account credit line)
        env.defineFunction(BSLFunction.builtIn("AccountCredit", "double", (args, environment) -> {
            // A fixed 0.0.
            return BSLValue.fromDouble(0.0);
        }));

        // Color function C(r,g,b) → integer color
        env.defineFunction(BSLFunction.builtIn("C", "int", (args, environment) -> {
            if (args.length < 3)
                return BSLValue.fromInt(0);
            // Each channel is masked to 0 to 255 rather than clamped: C(300,0,0) keeps 300 & 0xFF
            // = 44, giving 0x2C0000.
            int r = (int) args[0].asLong() & 0xFF;
            int g = (int) args[1].asLong() & 0xFF;
            int b = (int) args[2].asLong() & 0xFF;
            return BSLValue.fromInt((r << 16) | (g << 8) | b);
        }));

        // Color constants as defines
        env.addDefine("clrRed", BSLValue.fromInt(0xFF0000));
        // Repeats the plain color names above with the clr prefix and the same values, so either
        // spelling gives the same integer.
        env.addDefine("clrBlue", BSLValue.fromInt(0x0000FF));
        env.addDefine("clrGreen", BSLValue.fromInt(0x008000));
        env.addDefine("clrYellow", BSLValue.fromInt(0xFFFF00));
        env.addDefine("clrWhite", BSLValue.fromInt(0xFFFFFF));
        env.addDefine("clrBlack", BSLValue.fromInt(0x000000));
        env.addDefine("clrAqua", BSLValue.fromInt(0x00FFFF));
        env.addDefine("clrLime", BSLValue.fromInt(0x00FF00));
        env.addDefine("clrFuchsia", BSLValue.fromInt(0xFF00FF));
        env.addDefine("clrSilver", BSLValue.fromInt(0xC0C0C0));
        env.addDefine("clrGray", BSLValue.fromInt(0x808080));
        env.addDefine("clrMaroon", BSLValue.fromInt(0x800000));

        // Additional real-world color constants for robots and indicators
        env.addDefine("clrOrange", BSLValue.fromInt(0xFFA500));
        // Extra named colors in the same 0xRRGGBB layout.
        env.addDefine("clrDodgerBlue", BSLValue.fromInt(0x1E90FF));
        env.addDefine("clrLimeGreen", BSLValue.fromInt(0x32CD32));
        env.addDefine("clrCrimson", BSLValue.fromInt(0xDC143C));
        env.addDefine("clrDarkOrange", BSLValue.fromInt(0xFF8C00));
        env.addDefine("clrMagenta", BSLValue.fromInt(0xFF00FF));
        env.addDefine("clrGold", BSLValue.fromInt(0xFFD700));
        env.addDefine("clrTomato", BSLValue.fromInt(0xFF6347));
        env.addDefine("clrDarkGreen", BSLValue.fromInt(0x006400));
        env.addDefine("clrNavy", BSLValue.fromInt(0x000080));
        env.addDefine("clrPurple", BSLValue.fromInt(0x800080));
        env.addDefine("clrTeal", BSLValue.fromInt(0x008080));
        env.addDefine("clrOlive", BSLValue.fromInt(0x808000));
        env.addDefine("clrIndigo", BSLValue.fromInt(0x4B0082));
        env.addDefine("clrChocolate", BSLValue.fromInt(0xD2691E));
        env.addDefine("clrCoral", BSLValue.fromInt(0xFF7F50));
        env.addDefine("clrKhaki", BSLValue.fromInt(0xF0E68C));
        env.addDefine("clrPlum", BSLValue.fromInt(0xDDA0DD));

        // ArraySize - get array length
        env.defineFunction(BSLFunction.builtIn("ArraySize", "int", (args, environment) -> {
            // Non-array arguments and missing arguments give 0.
            return BSLValue.fromInt(args.length > 0 && args[0].isArray() ? args[0].arraySize() : 0);
        }));

        // ArrayResize - resize array and return new size
        env.defineFunction(BSLFunction.builtIn("ArrayResize", "int", (args, environment) -> {
            // A size of zero or less returns 0 and leaves the argument untouched.
            if (args.length >= 2) {
                int newSize = (int) args[1].asLong();
                if (newSize <= 0) {
                    return BSLValue.fromInt(0);
                }
                // Create a new array of the required size
                BSLValue[] newArr = new BSLValue[newSize];
                // Existing elements are copied as references into the new array. New slots, or
                // every slot when the argument was not an array, become double 0 whatever the old
                // element type.
                if (args[0].isArray()) {
                    BSLValue[] oldArr = args[0].asArray();
                    int copyLen = Math.min(oldArr.length, newSize);
                    System.arraycopy(oldArr, 0, newArr, 0, copyLen);
                    // Fill remaining with zeros if growing
                    for (int i = copyLen; i < newSize; i++) {
                        newArr[i] = BSLValue.fromDouble(0);
                    }
                } else {
                    // Initialize with zeros
                    for (int i = 0; i < newSize; i++) {
                        newArr[i] = BSLValue.fromDouble(0);
                    }
                }
                // Update the argument in place to simulate pass-by-reference
                args[0] = BSLValue.fromArray(newArr);
                return BSLValue.fromInt(newSize);
            }
            return BSLValue.fromInt(0);
        }));

        // ArrayInitialize - fill with value
        env.defineFunction(BSLFunction.builtIn("ArrayInitialize", "void", (args, environment) -> {
            // Overwrites every element in place with the double, whatever the old element types
            // were.
            if (args.length >= 2 && args[0].isArray()) {
                double val = args[1].asDouble();
                for (int i = 0; i < args[0].arraySize(); i++) {
                    args[0].setElement(i, BSLValue.fromDouble(val));
                }
            }
            return BSLValue.voidValue();
        }));

        // ArrayCopy - copy array
        env.defineFunction(BSLFunction.builtIn("ArrayCopy", "int", (args, environment) -> {
            // Argument order is (dest, src, destStart, srcStart, count). Example: dest of 5, src
            // of 10 and destStart 3 copy only 2 elements, since copying stops at the first index
            // out of range on either side.
            if (args.length >= 2 && args[0].isArray() && args[1].isArray()) {
                BSLValue[] dest = args[0].asArray();
                BSLValue[] src = args[1].asArray();
                int destStart = args.length > 2 ? (int) args[2].asLong() : 0;
                int srcStart = args.length > 3 ? (int) args[3].asLong() : 0;
                int count = args.length > 4 ? (int) args[4].asLong() : src.length;

                int copied = 0;
                for (int i = 0; i < count; i++) {
                    if (srcStart + i < src.length && destStart + i < dest.length) {
                        args[0].setElement(destStart + i, src[srcStart + i]);
                        copied++;
                    } else
                        break;
                }
                return BSLValue.fromInt(copied);
            }
            return BSLValue.fromInt(0);
        }));

        // ArraySort - sort array
        env.defineFunction(BSLFunction.builtIn("ArraySort", "bool", (args, environment) -> {
            if (args.length >= 1 && args[0].isArray()) {
                BSLValue[] arr = args[0].asArray();
                // Ascending by numeric value; string elements sort by whatever asDouble gives for
                // them.
                Arrays.sort(arr, 0, arr.length, (a, b) -> Double.compare(a.asDouble(), b.asDouble()));
                return BSLValue.fromBool(true);
            }
            return BSLValue.fromBool(false);
        }));

        // ArraySetAsSeries - MQL4/MQL5 function (no-op, prevents unknown function error)
        env.defineFunction(BSLFunction.builtIn("ArraySetAsSeries", "bool", (args, environment) -> {
            // Returns true without changing indexing, so series-order scripts still index in plain
            // array order.
            return BSLValue.fromBool(true);
        }));

        // ArrayMaximum - find maximum index
        env.defineFunction(BSLFunction.builtIn("ArrayMaximum", "int", (args, environment) -> {
            // Argument order is (array, count, start). Ties keep the first index: [3, 7, 7, 1]
            // gives 1. An empty range returns start itself.
            if (args.length >= 1 && args[0].isArray()) {
                BSLValue[] arr = args[0].asArray();
                int count = args.length > 1 ? (int) args[1].asLong() : arr.length;
                int start = args.length > 2 ? (int) args[2].asLong() : 0;

                double maxVal = -Double.MAX_VALUE;
                int maxIdx = start;
                for (int i = start; i < start + count && i < arr.length; i++) {
                    if (arr[i].asDouble() > maxVal) {
                        maxVal = arr[i].asDouble();
                        maxIdx = i;
                    }
                }
                return BSLValue.fromInt(maxIdx);
            }
            return BSLValue.fromInt(0);
        }));

        // ArrayMinimum - find minimum index
        env.defineFunction(BSLFunction.builtIn("ArrayMinimum", "int", (args, environment) -> {
            // Same argument order and tie rule as ArrayMaximum, searching for the smallest value.
            if (args.length >= 1 && args[0].isArray()) {
                BSLValue[] arr = args[0].asArray();
                int count = args.length > 1 ? (int) args[1].asLong() : arr.length;
                int start = args.length > 2 ? (int) args[2].asLong() : 0;

                double minVal = Double.MAX_VALUE;
                int minIdx = start;
                for (int i = start; i < start + count && i < arr.length; i++) {
                    if (arr[i].asDouble() < minVal) {
                        minVal = arr[i].asDouble();
                        minIdx = i;
                    }
                }
                return BSLValue.fromInt(minIdx);
            }
            return BSLValue.fromInt(0);
        }));

        // ArrayBsearch - value search
        env.defineFunction(BSLFunction.builtIn("ArrayBsearch", "int", (args, environment) -> {
            if (args.length >= 2 && args[0].isArray()) {
                BSLValue[] arr = args[0].asArray();
                double key = args[1].asDouble();

                // Simple linear search (binary search requires sorted array)
                for (int i = 0; i < arr.length; i++) {
                    // Returns the first index within 1e-7 of the key, and -1 when nothing matches;
                    // it never returns the nearest element, and the array need not be sorted.
                    if (Math.abs(arr[i].asDouble() - key) < 1e-7) {
                        return BSLValue.fromInt(i);
                    }
                }
                return BSLValue.fromInt(-1);
            }
            return BSLValue.fromInt(-1);
        }));

        // ArrayFill - fills an array with a given value starting from start index
        env.defineFunction(BSLFunction.builtIn("ArrayFill", "void", (args, environment) -> {
            // Argument order is (array, start, count, value). The same value object is put in
            // every filled slot, and writing stops at the array's end.
            if (args.length >= 4 && args[0].isArray()) {
                int start = (int) args[1].asLong();
                int count = (int) args[2].asLong();
                BSLValue value = args[3];

                for (int i = start; i < start + count && i < args[0].arraySize(); i++) {
                    args[0].setElement(i, value);
                }
                return BSLValue.voidValue();
            }
            return BSLValue.voidValue();
        }));

        // ArrayRange - returns the array size
        env.defineFunction(BSLFunction.builtIn("ArrayRange", "int", (args, environment) -> {
            // Any dimension argument is ignored; the result is the array's size.
            if (args.length >= 1 && args[0].isArray()) {
                return BSLValue.fromInt(args[0].arraySize());
            }
            return BSLValue.fromInt(0);
        }));

        // ArrayIsDynamic - true for any array argument
        env.defineFunction(BSLFunction.builtIn("ArrayIsDynamic", "bool", (args, environment) -> {
            // True for any array argument.
            return BSLValue.fromBool(args.length > 0 && args[0].isArray());
        }));

        // ArrayIsSeries - check if array is series (indexing from newest to oldest)
        env.defineFunction(BSLFunction.builtIn("ArrayIsSeries", "bool", (args, environment) -> {
            // A fixed false, matching ArraySetAsSeries, which changes nothing.
            return BSLValue.fromBool(false);
        }));

        // === TECHNICAL INDICATOR FUNCTIONS ===
        // These use candle data via BSLRobotIndicatorCalculator.

        final BSLRobotIndicatorCalculator indicatorCalc = instance.indicatorCalc;
        final String primarySymbol = instance.symbol;
        // Deduplication: warn once per unique symbol per run
        final Set<String> warnedSymbols = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // Fewer than seven arguments return the bridge's current bid instead of an average.
        env.defineFunction(BSLFunction.builtIn("iMA", "double", (args, environment) -> {
            if (args.length < 7)
                return BSLValue.fromDouble(bridge.getBid());
            String iMASymbol = args[0].asString();
            // The warning prints once per symbol for this robot, since the set is created per
            // registration; the calculation below still uses this robot's own candles, and the
            // timeframe argument is ignored.
            if (iMASymbol != null && !iMASymbol.isEmpty() && !iMASymbol.equals("NULL") && !iMASymbol.equals("0")
                    && !iMASymbol.equals(primarySymbol) && warnedSymbols.add("iMA_" + iMASymbol)) System.out.println("⚠️ BSL Multi-Symbol: iMA(" + iMASymbol + ") — using "
                    + primarySymbol + " chart data (multi-symbol not yet supported)");
            // Argument positions follow (symbol, timeframe, period, ma_shift, method, price,
            // shift); only indexes 2 to 6 are read.
            int ma_period = (int) args[2].asLong();
            int ma_shift = (int) args[3].asLong();
            int ma_method = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            int shift = (int) args[6].asLong();
            return BSLValue
                    .fromDouble(indicatorCalc.iMA(ma_period, ma_shift, ma_method, applied_price, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iRSI", "double", (args, environment) -> {
            // Too few arguments give 50.0, a neutral reading; the symbol and timeframe at indexes
            // 0 and 1 are ignored, as in every i* function here.
            if (args.length < 5)
                return BSLValue.fromDouble(50.0);
            int ma_period = (int) args[2].asLong();
            int applied_price = (int) args[3].asLong();
            int shift = (int) args[4].asLong();
            return BSLValue.fromDouble(indicatorCalc.iRSI(ma_period, applied_price, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iMACD", "double", (args, environment) -> {
            // Eight arguments are needed; otherwise the result is 0.0. The mode picks the line the
            // calculator returns.
            if (args.length < 8)
                return BSLValue.fromDouble(0.0);
            int fast_ema_period = (int) args[2].asLong();
            int slow_ema_period = (int) args[3].asLong();
            int signal_period = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            int mode = (int) args[6].asLong();
            int shift = (int) args[7].asLong();
            return BSLValue.fromDouble(
                    indicatorCalc.iMACD(fast_ema_period, slow_ema_period, signal_period, applied_price, mode, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iBands", "double", (args, environment) -> {
            // Like iMA, too few arguments return the bridge's current bid.
            if (args.length < 8)
                return BSLValue.fromDouble(bridge.getBid());
            int bands_period = (int) args[2].asLong();
            double bands_deviation = args[3].asDouble();
            int bands_shift = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            int mode = (int) args[6].asLong();
            int shift = (int) args[7].asLong();
            return BSLValue.fromDouble(
                    indicatorCalc.iBands(bands_period, bands_deviation, bands_shift, applied_price, mode, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iStochastic", "double", (args, environment) -> {
            // Nine arguments are needed; otherwise 50.0.
            if (args.length < 9)
                return BSLValue.fromDouble(50.0);
            int k_period = (int) args[2].asLong();
            int d_period = (int) args[3].asLong();
            int slowing = (int) args[4].asLong();
            int ma_method = (int) args[5].asLong();
            int price_field = (int) args[6].asLong();
            int mode = (int) args[7].asLong();
            int shift = (int) args[8].asLong();
            return BSLValue.fromDouble(
                    indicatorCalc.iStochastic(k_period, d_period, slowing, ma_method, price_field, mode, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iATR", "double", (args, environment) -> {
            // Only the period and shift are read; too few arguments give 0.0.
            if (args.length < 4)
                return BSLValue.fromDouble(0.0);
            int ma_period = (int) args[2].asLong();
            int shift = (int) args[3].asLong();
            return BSLValue.fromDouble(indicatorCalc.iATR(ma_period, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iCCI", "double", (args, environment) -> {
            // Too few arguments give 0.0.
            if (args.length < 5)
                return BSLValue.fromDouble(0.0);
            int ma_period = (int) args[2].asLong();
            int applied_price = (int) args[3].asLong();
            int shift = (int) args[4].asLong();
            return BSLValue.fromDouble(indicatorCalc.iCCI(ma_period, applied_price, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iWPR", "double", (args, environment) -> {
            // Too few arguments give -50.0, the middle of that oscillator's range.
            if (args.length < 4)
                return BSLValue.fromDouble(-50.0);
            int calc_period = (int) args[2].asLong();
            int shift = (int) args[3].asLong();
            return BSLValue.fromDouble(indicatorCalc.iWPR(calc_period, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iMomentum", "double", (args, environment) -> {
            // Too few arguments give 100.0.
            if (args.length < 5)
                return BSLValue.fromDouble(100.0);
            int ma_period = (int) args[2].asLong();
            int applied_price = (int) args[3].asLong();
            int shift = (int) args[4].asLong();
            return BSLValue.fromDouble(indicatorCalc.iMomentum(ma_period, applied_price, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iADX", "double", (args, environment) -> {
            // Five arguments pass the check but then only the mode is supplied: iADX(sym, tf, 14,
            // 0, 1) gives mode 1 and shift 0. The value at index 3 is passed as applied_price.
            if (args.length < 5)
                return BSLValue.fromDouble(25.0);
            int adx_period = (int) args[2].asLong();
            int applied_price = (int) args[3].asLong();
            int mode = args.length > 4 ? (int) args[4].asLong() : 0;
            int shift = args.length > 5 ? (int) args[5].asLong() : 0;
            return BSLValue.fromDouble(indicatorCalc.iADX(adx_period, applied_price, mode, shift));
        }));

        // iCustom -- loads & executes another indicator by name.
        // Loads the indicator source, runs its OnCalculate against
        // the current candle data and returns the buffer value at the given shift.
        env.defineFunction(BSLFunction.builtIn("iCustom", "double", (args, environment) -> {
            // Argument layout: symbol, timeframe, name, any inputs, buffer index, shift. Example:
            // iCustom(NULL, 0, "X", 14, 2.0, 1, 0) passes 14 and 2.0 as inputs, buffer 1, shift 0.
            // The indicator is loaded, parsed and run again on every call; nothing is cached.
            if (args.length < 5)
                return BSLValue.fromDouble(0.0);
            String indicatorName = args[2].asString();
            // Last two args: buffer_index, shift
            int bufferIndex = (int) args[args.length - 2].asLong();
            int shift = (int) args[args.length - 1].asLong();

            try {
                // Search for the indicator in known indicator library paths
                File indicatorFile = null;
                // Relative entries resolve against the working directory; PlatformPaths'
                // indicators folder is searched last.
                String appData = System.getenv("APPDATA");
                String[] searchDirs = {"bsl_robots",
                        appData != null ? appData + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Indicators" : null,
                        appData != null ? appData + File.separator + "BSTrader" + File.separator + "BSL" + File.separator + "Indicators" : null,
                        "Trading" + File.separator + "Indicators",
                        PlatformPaths.getIndicatorsDir().getPath()};
                for (String dir : searchDirs) {
                    if (dir == null) continue;
                    File baseDir = new File(dir);
                    // Extensions are tried in this order within each folder, and folders before
                    // extensions.
                    for (String ext : new String[]{".bsl", ".bse", ".mq4", ".mq5"}) {
                        File f = new File(baseDir, indicatorName + ext);
                        // A name such as "../Robots/x" resolves outside the folder and is skipped
                        // for that folder, so a name cannot point the search elsewhere.
                        if (!isInsideFolder(baseDir, f))
                            continue;
                        if (f.exists()) {
                            indicatorFile = f;
                            break;
                        }
                    }
                    if (indicatorFile != null) break;
                }

                if (indicatorFile == null) {
                    System.out.println(
                            "⚠️ iCustom: Indicator not found: " + indicatorName + " (searched: bsl_robots, BSTrader/Trading/Indicators)");
                    return BSLValue.fromDouble(0.0);
                }

                // Step 1: Load the indicator file
                System.out.println("📊 iCustom: Loading indicator: " + indicatorFile.getName());
                // Read with the platform's default charset and no BOM check, unlike robot files in
                // attachRobot.
                String source = new String(Files.readAllBytes(indicatorFile.toPath()));

                // Convert MQL4/MQL5 to BSL if needed
                if (indicatorFile.getName().endsWith(".mq4")) {
                    // Files ending in .mq4 or .mq5 are converted to BSL text before lexing; .bsl
                    // and .bse are used as they are.
                    source = MQL4ToBSLConverter.convert(source);
                } else if (indicatorFile.getName().endsWith(".mq5")) {
                    source = MQL5ToBSLConverter.convert(source);
                }

                try {
                    // Step 2: Parse the source
                    BSLLexer lexer =
                            new BSLLexer(source);
                    List tokens = lexer.tokenize();
                    BSLParser parser =
                            new BSLParser(tokens, indicatorName + ".bsl");
                    BSLASTNodes.ProgramNode program = parser.parse();

                    // Step 3: Create a separate interpreter for the indicator
                    BSLInterpreter childInterp =
                            new BSLInterpreter();
                    // The child interpreter is built without registerRobotBuiltInFunctions, so
                    // none of the robot functions defined in this method are registered in it.
                    BSLEnvironment childEnv =
                            childInterp.getEnvironment();

                    // Step 4: Execute the full program (registers functions, sets up globals)
                    childInterp.execute(program);

                    // Step 5: Map indicator input params from args[3..n-3]
                    // args[0]=symbol, args[1]=timeframe, args[2]=indicatorName,
                    // args[3..n-3]=input params, second-last=buffer_index, last=shift
                    int paramStart = 3;
                    // Inputs are exposed as __icustom_param_0, __icustom_param_1 and so on. The
                    // indicator's own input variables are not set by name, and any failure to set
                    // one is skipped.
                    int paramEnd = args.length - 2; // exclude buffer_index and shift
                    int paramIdx = 0;
                    for (int i = paramStart; i < paramEnd; i++) {
                        try {
                            childEnv.setVariable("__icustom_param_" + paramIdx, args[i]);
                        } catch (Exception ignored) {
                        }
                        paramIdx++;
                    }

                    // Step 6: Call OnInit to initialize indicator buffers
                    childInterp.callOnInit();

                    // Step 7: Call OnCalculate with current candle data
                    // OnCalculate(rates_total, prev_calculated, time[], open[], high[], low[],
                    // close[], tick_volume[], spread[])
                    if (indicatorCalc != null && indicatorCalc.getCandles() != null) {
                        // The candle count decides the array sizes; spread stays all zeros, and
                        // OnCalculate receives prev_calculated 0 on every call.
                        int barsTotal = indicatorCalc.getBars();
                        double[] open = new double[barsTotal];
                        double[] high = new double[barsTotal];
                        double[] low = new double[barsTotal];
                        double[] close = new double[barsTotal];
                        long[] volume = new long[barsTotal];
                        int[] spread = new int[barsTotal];
                        double[] time = new double[barsTotal];

                        for (int bi = 0; bi < barsTotal; bi++) {
                            // Open, high, low, close and volume are read from the candle list in
                            // list order, while time uses getTime with the reversed shift
                            // barsTotal - 1 - bi, so both index the same candle only if
                            // getTime(shift) counts from the list's end.
                            time[bi] = indicatorCalc.getTime(barsTotal - 1 - bi);
                            open[bi] = indicatorCalc.getCandles().get(bi).getOpen();
                            high[bi] = indicatorCalc.getCandles().get(bi).getHigh();
                            low[bi] = indicatorCalc.getCandles().get(bi).getLow();
                            close[bi] = indicatorCalc.getCandles().get(bi).getClose();
                            volume[bi] = indicatorCalc.getCandles().get(bi).getVolume();
                        }

                        // Without candles, OnCalculate is skipped and the buffer lookup below
                        // reads whatever OnInit left.
                        childInterp.callOnCalculate(barsTotal, 0, time, open, high, low, close, volume, spread);
                    }

                    // Step 8: Read buffer value at the requested shift

                    // Try common indicator buffer variable names
                    String[] bufferNames = {"b" + bufferIndex, "Buffer" + bufferIndex,
                            "ExtBuffer" + bufferIndex, "buffer" + bufferIndex, "ind_buffer" + bufferIndex,
                            "ExtMapBuffer" + (bufferIndex + 1)};

                    // Names are tried in order, and the first array whose index is in range wins.
                    for (String bufName : bufferNames) {
                        try {
                            BSLValue bufVal = childEnv.getVariable(bufName);
                            if (bufVal != null && bufVal.isArray()) {
                                BSLValue[] buf = bufVal.asArray();
                                // Shift counts from the array's end: length 100 with shift 0 reads
                                // index 99, shift 5 reads index 94.
                                int idx = buf.length - 1 - shift;
                                if (idx >= 0 && idx < buf.length) {
                                    double result = buf[idx].asDouble();
                                    System.out.println("📊 iCustom(" + indicatorName + ") "
                                            + bufName + "[" + shift + "] = " + result);
                                    return BSLValue.fromDouble(result);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    System.out.println("⚠️ iCustom: No buffer data found for " + indicatorName
                            + " buffer=" + bufferIndex);
                } catch (Exception e) {
                    System.out.println("⚠️ iCustom: Parse/execute error for " + indicatorName + ": "
                            + e.getMessage());
                }

            } catch (Exception e) {
                System.out.println("⚠️ iCustom error: " + e.getMessage());
            }

            // Every failure path ends with 0.0, which a caller cannot tell apart from a real
            // buffer value of zero.
            return BSLValue.fromDouble(0.0);
        }));

        env.defineFunction(BSLFunction.builtIn("iOsMA", "double", (args, environment) -> {
            // The shift is at index 6; there is no mode argument.
            if (args.length < 7)
                return BSLValue.fromDouble(0.0);
            int fast_ema_period = (int) args[2].asLong();
            int slow_ema_period = (int) args[3].asLong();
            int signal_period = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            int shift = (int) args[6].asLong();
            return BSLValue.fromDouble(
                    indicatorCalc.iOsMA(fast_ema_period, slow_ema_period, signal_period, applied_price, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iStdDev", "double", (args, environment) -> {
            // Seven arguments, with the same positions as iMA.
            if (args.length < 7)
                return BSLValue.fromDouble(0.0);
            int ma_period = (int) args[2].asLong();
            int ma_shift = (int) args[3].asLong();
            int ma_method = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            int shift = (int) args[6].asLong();
            return BSLValue.fromDouble(indicatorCalc.iStdDev(ma_period, ma_shift, ma_method, applied_price, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iEnvelopes", "double", (args, environment) -> {
            // The method comes before ma_shift here, at index 3, unlike iMA's order; the deviation
            // is read as a double.
            if (args.length < 9)
                return BSLValue.fromDouble(0.0);
            int ma_period = (int) args[2].asLong();
            int ma_method = (int) args[3].asLong();
            int ma_shift = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            double deviation = args[6].asDouble();
            int mode = (int) args[7].asLong();
            int shift = (int) args[8].asLong();
            return BSLValue.fromDouble(indicatorCalc.iEnvelopes(ma_period, ma_method, ma_shift, applied_price,
                    deviation, mode, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iDeMarker", "double", (args, environment) -> {
            // Too few arguments give 0.5, the middle of that indicator's range.
            if (args.length < 4)
                return BSLValue.fromDouble(0.5);
            int ma_period = (int) args[2].asLong();
            int shift = (int) args[3].asLong();
            return BSLValue.fromDouble(indicatorCalc.iDeMarker(ma_period, shift));
        }));

        env.defineFunction(BSLFunction.builtIn("iForce", "double", (args, environment) -> {
            // Only indexes 2 to 5 are read and passed on; any later argument is not used.
            if (args.length < 6)
                return BSLValue.fromDouble(0.0);
            int ma_period = (int) args[2].asLong();
            int ma_shift = (int) args[3].asLong();
            int ma_method = (int) args[4].asLong();
            int applied_price = (int) args[5].asLong();
            return BSLValue.fromDouble(indicatorCalc.iForce(ma_period, ma_shift, ma_method, applied_price));
        }));

        // iBWMFI — Bill Williams Market Facilitation Index
        env.defineFunction(BSLFunction.builtIn("iBWMFI", "double", (args, environment) -> {
            // The shift comes straight after symbol and timeframe.
            if (args.length < 3)
                return BSLValue.fromDouble(0.0);
            int shift = (int) args[2].asLong();
            return BSLValue.fromDouble(indicatorCalc.iBWMFI(shift));
        }));

        // iFractals — Bill Williams Fractals indicator
        // Returns the fractal value for the given mode (1=upper, otherwise lower) and shift.
        env.defineFunction(BSLFunction.builtIn("iFractals", "double", (args, environment) -> {
            // Computed here from the candle list rather than by the calculator. Mode 1 tests for
            // an upper fractal, and any other mode for a lower one.
            if (args.length < 4)
                return BSLValue.fromDouble(0.0);
            int mode = (int) args[2].asLong();
            int fracShift = (int) args[3].asLong();

            if (instance == null || instance.indicatorCalc == null)
                return BSLValue.fromDouble(0.0);
            List<OhlcData> candles = instance.indicatorCalc.getCandles();
            // The size check needs at least shift + 5 candles before the index test.
            if (candles == null || candles.size() < fracShift + 5)
                return BSLValue.fromDouble(0.0);

            int n = candles.size();
            int idx = n - 1 - fracShift;
            // The candle needs two neighbours on each side. Example: 100 candles with shift 2
            // gives index 97, the last one allowed; shifts 0 and 1 always return 0.0.
            if (idx < 2 || idx >= n - 2)
                return BSLValue.fromDouble(0.0);

            // Comparisons are strict, so a high that ties a neighbour is not a fractal and returns
            // 0.0.
            if (mode == 1) { // MODE_UPPER (fractal up)
                double h = candles.get(idx).getHigh();
                boolean isUp = h > candles.get(idx - 2).getHigh()
                        && h > candles.get(idx - 1).getHigh() && h > candles.get(idx + 1).getHigh()
                        && h > candles.get(idx + 2).getHigh();
                return BSLValue.fromDouble(isUp ? h : 0.0);
            } else { // MODE_LOWER (fractal down)
                double l = candles.get(idx).getLow();
                boolean isDown = l < candles.get(idx - 2).getLow() && l < candles.get(idx - 1).getLow()
                        && l < candles.get(idx + 1).getLow() && l < candles.get(idx + 2).getLow();
                return BSLValue.fromDouble(isDown ? l : 0.0);
            }
        }));

        // iMFI — Money Flow Index
        env.defineFunction(BSLFunction.builtIn("iMFI", "double", (args, environment) -> {
            // Also computed here from the candles. Too few arguments, no calculator or no candles
            // return the neutral 50.0.
            if (args.length < 4)
                return BSLValue.fromDouble(50.0);
            int mfiPeriod = (int) args[2].asLong();
            int mfiShift = (int) args[3].asLong();

            if (instance == null || instance.indicatorCalc == null)
                return BSLValue.fromDouble(50.0);
            List<OhlcData> candles = instance.indicatorCalc.getCandles();
            if (candles == null)
                return BSLValue.fromDouble(50.0);

            int idx = candles.size() - 1 - mfiShift;
            // Example: period 14, shift 0 and 100 candles give index 99. The index must be at
            // least 15, so candle 85 supplies the first typical price and candles 86 to 99 give 14
            // flows.
            if (idx < mfiPeriod + 1)
                return BSLValue.fromDouble(50.0);

            double posFlow = 0, negFlow = 0;
            // Each typical price is (high + low + close) / 3, and a flow counts as positive or
            // negative by comparing it with the previous candle's typical price.
            double prevTP = (candles.get(idx - mfiPeriod).getHigh()
                    + candles.get(idx - mfiPeriod).getLow() + candles.get(idx - mfiPeriod).getClose())
                    / 3.0;
            for (int i = idx - mfiPeriod + 1; i <= idx; i++) {
                OhlcData c = candles.get(i);
                double tp = (c.getHigh() + c.getLow() + c.getClose()) / 3.0;
                // Zero or negative volume counts as 1, so the result stays usable when volume is
                // missing.
                double flow = tp * (c.getVolume() > 0 ? c.getVolume() : 1.0);
                if (tp > prevTP)
                    posFlow += flow;
                else if (tp < prevTP)
                    negFlow += flow;
                prevTP = tp;
            }
            // Without negative flow the result is 100. Otherwise 100 - 100 / (1 + pos / neg): pos
            // 3 and neg 1 give 75.
            if (negFlow == 0)
                return BSLValue.fromDouble(100.0);
            return BSLValue
                    .fromDouble(100.0 - (100.0 / (1.0 + posFlow / negFlow)));
        }));

        // iADL — Accumulation/Distribution Line
        env.defineFunction(BSLFunction.builtIn("iADL", "double", (args, environment) -> {
            // Computed here as a running sum, not by the calculator; too few arguments or no
            // candles give 0.0.
            if (args.length < 3)
                return BSLValue.fromDouble(0.0);
            int adlShift = (int) args[2].asLong();

            if (instance == null || instance.indicatorCalc == null)
                return BSLValue.fromDouble(0.0);
            List<OhlcData> candles = instance.indicatorCalc.getCandles();
            if (candles == null)
                return BSLValue.fromDouble(0.0);

            int idx = candles.size() - 1 - adlShift;
            if (idx < 0)
                return BSLValue.fromDouble(0.0);
            double sum = 0;
            // At most 501 candles are summed. Example: index 999 starts at 499, so the value is
            // not the total since the first candle.
            int start = Math.max(0, idx - 500);
            for (int i = start; i <= idx; i++) {
                OhlcData c = candles.get(i);
                double range = c.getHigh() - c.getLow();
                if (range > 0) {
                    // Example: high 10, low 8, close 9.5 give (1.5 - 0.5) / 2 = 0.5, multiplied by
                    // the volume. Candles with zero range add nothing.
                    double cf = ((c.getClose() - c.getLow()) - (c.getHigh() - c.getClose())) / range;
                    double vol = c.getVolume() > 0 ? c.getVolume() : 1.0;
                    sum += cf * vol;
                }
            }
            return BSLValue.fromDouble(sum);
        }));

        // iRVI — Relative Vigor Index
        env.defineFunction(BSLFunction.builtIn("iRVI", "double", (args, environment) -> {
            if (args.length < 5)
                return BSLValue.fromDouble(0.0);
            // Five arguments: period, mode (0 main, 1 signal) and shift at indexes 2 to 4.
            int rviPeriod = (int) args[2].asLong();
            int rviMode = (int) args[3].asLong(); // 0=MAIN, 1=SIGNAL
            int rviShift = (int) args[4].asLong();
            return BSLValue.fromDouble(indicatorCalc.iRVI(rviPeriod, rviMode, rviShift));
        }));

        // iAO — Awesome Oscillator
        env.defineFunction(BSLFunction.builtIn("iAO", "double", (args, environment) -> {
            if (args.length < 3)
                return BSLValue.fromDouble(0.0);
            // Only the shift is read.
            int aoShift = (int) args[2].asLong();
            return BSLValue.fromDouble(indicatorCalc.iAO(aoShift));
        }));

        // iOBV — On Balance Volume
        env.defineFunction(BSLFunction.builtIn("iOBV", "double", (args, environment) -> {
            if (args.length < 4)
                return BSLValue.fromDouble(0.0);
            // The applied price and shift are read from indexes 2 and 3.
            int obvPrice = (int) args[2].asLong();
            int obvShift = (int) args[3].asLong();
            return BSLValue.fromDouble(indicatorCalc.iOBV(obvPrice, obvShift));
        }));

        // iSAR — Parabolic SAR
        env.defineFunction(BSLFunction.builtIn("iSAR", "double", (args, environment) -> {
            if (args.length < 5)
                return BSLValue.fromDouble(0.0);
            // Step and maximum are read as doubles, and the shift as an int.
            double sarStep = args[2].asDouble();
            double sarMax = args[3].asDouble();
            int sarShift = (int) args[4].asLong();
            return BSLValue.fromDouble(indicatorCalc.iSAR(sarStep, sarMax, sarShift));
        }));

        // iIchimoku — Ichimoku Kinko Hyo
        env.defineFunction(BSLFunction.builtIn("iIchimoku", "double", (args, environment) -> {
            // iIchimoku(symbol, period, tenkan, kijun, senkou, mode, shift)
            if (args.length < 7)
                return BSLValue.fromDouble(0.0);
            // Tenkan, kijun and senkou periods, then mode and shift, at indexes 2 to 6.
            int tenkan = (int) args[2].asLong();
            int kijun = (int) args[3].asLong();
            int senkou = (int) args[4].asLong();
            int ichiMode = (int) args[5].asLong(); // 0=TENKANSEN,1=KIJUNSEN,2=SENKOUSPANA,3=SENKOUSPANB,4=CHIKOUSPAN
            int ichiShift = (int) args[6].asLong();
            return BSLValue.fromDouble(indicatorCalc.iIchimoku(tenkan, kijun, senkou, ichiMode, ichiShift));
        }));

        // iGator — Bill Williams Gator Oscillator
        // iGator(symbol, period, jaw_period, jaw_shift, teeth_period, teeth_shift,
        // lips_period, lips_shift, ma_method, applied_price, mode, shift)
        // mode: MODE_UPPER=1 (upper bars), MODE_LOWER=2 (lower bars)
        env.defineFunction(BSLFunction.builtIn("iGator", "double", (args, environment) -> {
            if (args.length < 12)
                return BSLValue.fromDouble(0.0);
            // Passes the ten integers at indexes 2 to 11 to the calculator in order, from the jaw
            // period through to the shift.
            int g = 2; // offset after symbol and period
            return BSLValue.fromDouble(indicatorCalc.iGator((int) args[g].asLong(), (int) args[g + 1].asLong(),
                    (int) args[g + 2].asLong(), (int) args[g + 3].asLong(), (int) args[g + 4].asLong(),
                    (int) args[g + 5].asLong(), (int) args[g + 6].asLong(), (int) args[g + 7].asLong(),
                    (int) args[g + 8].asLong(), (int) args[g + 9].asLong()));
        }));

        // iAlligator — Bill Williams Alligator Indicator
        // iAlligator(symbol, period, jaw_period, jaw_shift, teeth_period, teeth_shift,
        // lips_period, lips_shift, ma_method, price, mode, shift)
        // mode: MODE_JAW=0, MODE_TEETH=1, MODE_LIPS=2 — selects which line to return
        env.defineFunction(BSLFunction.builtIn("iAlligator", "double", (args, environment) -> {
            if (args.length < 12)
                return BSLValue.fromDouble(0.0);
            // The mode at index 10 selects one period and shift pair. Example: mode 1 uses indexes
            // 4 and 5. Any mode outside 0 to 2 returns 0.0.
            int mode = (int) args[10].asLong();
            int lineShift, linePeriod;
            switch (mode) {
                case 0: // MODE_JAW
                    linePeriod = (int) args[2].asLong();
                    lineShift = (int) args[3].asLong();
                    break;
                case 1: // MODE_TEETH
                    linePeriod = (int) args[4].asLong();
                    lineShift = (int) args[5].asLong();
                    break;
                case 2: // MODE_LIPS
                    linePeriod = (int) args[6].asLong();
                    lineShift = (int) args[7].asLong();
                    break;
                default:
                    return BSLValue.fromDouble(0.0);
            }
            // Returns the MA value of the selected line
            return BSLValue.fromDouble(indicatorCalc.iMA(linePeriod, lineShift, (int) args[8].asLong(),
                    (int) args[9].asLong(), (int) args[11].asLong()));
        }));

        // iHighest — highest price over N bars
        env.defineFunction(BSLFunction.builtIn("iHighest", "int", (args, environment) -> {
            if (args.length < 5)
                return BSLValue.fromInt(0);
            // The script passes type, count and start, but the calculator receives (count, type,
            // start); the order is swapped here on purpose to match its signature.
            int type = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int start = (int) args[4].asLong();
            return BSLValue.fromInt(indicatorCalc.iHighest(count, type, start));
        }));

        // iLowest — lowest price over N bars
        env.defineFunction(BSLFunction.builtIn("iLowest", "int", (args, environment) -> {
            if (args.length < 5)
                return BSLValue.fromInt(0);
            // Same argument reordering as iHighest.
            int type = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int start = (int) args[4].asLong();
            return BSLValue.fromInt(indicatorCalc.iLowest(count, type, start));
        }));

        // === INDICATOR-SPECIFIC FUNCTIONS ===
        // These are used by indicator BSL files

        // IndicatorCounted -- number of bars that have been calculated
        env.defineFunction(BSLFunction.builtIn("IndicatorCounted", "int", (args, environment) -> {
            // Returns the field as stored; nothing here updates it between calls.
            if (instance != null) {
                return BSLValue.fromInt(instance.indicatorCounted);
            }
            return BSLValue.fromInt(0);
        }));

        // SetIndexBuffer(buffer_num, array) -- bind array to buffer
        env.defineFunction(BSLFunction.builtIn("SetIndexBuffer", "bool", (args, environment) -> {
            // The array argument is not stored; only a "bound" flag is set for the buffer number,
            // and the call returns true with or without an indicator context.
            if (args.length < 2)
                return BSLValue.fromBool(false);
            int bufNum = (int) args[0].asLong();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferBound(bufNum, true);
            }
            System.out.println("📊 SetIndexBuffer: buffer " + bufNum + " bound");
            return BSLValue.fromBool(true);
        }));

        // SetIndexStyle(index, type, style, width, color)
        env.defineFunction(BSLFunction.builtIn("SetIndexStyle", "void", (args, environment) -> {
            // Defaults are used when arguments are missing: style 0, width 1 and color 0xFF0000.
            if (args.length < 2)
                return BSLValue.voidValue();
            int index = (int) args[0].asLong();
            int type = (int) args[1].asLong();
            int style = args.length > 2 ? (int) args[2].asLong() : 0;
            int width = args.length > 3 ? (int) args[3].asLong() : 1;
            int color = args.length > 4 ? (int) args[4].asLong() : 0xFF0000;
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferStyle(index, type, style, width, color);
            }
            return BSLValue.voidValue();
        }));

        // SetIndexLabel(index, text)
        env.defineFunction(BSLFunction.builtIn("SetIndexLabel", "void", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.voidValue();
            // Without an indicator context the label is dropped silently, as with the other
            // SetIndex* functions.
            int index = (int) args[0].asLong();
            String label = args[1].asString();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferLabel(index, label);
            }
            return BSLValue.voidValue();
        }));

        // SetIndexEmptyValue(index, value)
        env.defineFunction(BSLFunction.builtIn("SetIndexEmptyValue", "void", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.voidValue();
            // The empty value is read as a double and stored per buffer index.
            int index = (int) args[0].asLong();
            double val = args[1].asDouble();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferEmptyValue(index, val);
            }
            return BSLValue.voidValue();
        }));

        // SetIndexDrawBegin(index, begin)
        env.defineFunction(BSLFunction.builtIn("SetIndexDrawBegin", "void", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.voidValue();
            // The start bar is stored per buffer index only when an indicator context exists.
            int index = (int) args[0].asLong();
            int begin = (int) args[1].asLong();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferDrawBegin(index, begin);
            }
            return BSLValue.voidValue();
        }));

        // SetIndexShift(index, shift)
        env.defineFunction(BSLFunction.builtIn("SetIndexShift", "void", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.voidValue();
            // The shift is stored per buffer index only when an indicator context exists.
            int index = (int) args[0].asLong();
            int shift = (int) args[1].asLong();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferShift(index, shift);
            }
            return BSLValue.voidValue();
        }));

        // IndicatorBuffers(count)
        env.defineFunction(BSLFunction.builtIn("IndicatorBuffers", "void", (args, environment) -> {
            // A missing count means 1.
            int count = args.length > 0 ? (int) args[0].asLong() : 1;
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setBufferCount(count);
            }
            return BSLValue.voidValue();
        }));

        // IndicatorShortName(name)
        env.defineFunction(BSLFunction.builtIn("IndicatorShortName", "void", (args, environment) -> {
            // A missing name is stored as "".
            String name = args.length > 0 ? args[0].asString() : "";
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setShortName(name);
            }
            return BSLValue.voidValue();
        }));

        // IndicatorDigits(digits)
        env.defineFunction(BSLFunction.builtIn("IndicatorDigits", "void", (args, environment) -> {
            // A missing digit count means 4.
            int digits = args.length > 0 ? (int) args[0].asLong() : 4;
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setIndicatorDigits(digits);
            }
            return BSLValue.voidValue();
        }));

        // IndicatorSetInteger(property_id, value) — MQL5 indicator integer property
        env.defineFunction(BSLFunction.builtIn("IndicatorSetInteger", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Stored as an int BSLValue under the raw property id; true is returned even when
            // nothing was stored.
            int propId = (int) args[0].asLong();
            int propVal = (int) args[1].asLong();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setProperty(propId, BSLValue.fromInt(propVal));
            }
            return BSLValue.fromBool(true);
        }));

        // IndicatorSetDouble(property_id, value) — MQL5 indicator double property
        env.defineFunction(BSLFunction.builtIn("IndicatorSetDouble", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Same as IndicatorSetInteger, but the value is stored as a double.
            int propId = (int) args[0].asLong();
            double propVal = args[1].asDouble();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setProperty(propId, BSLValue.fromDouble(propVal));
            }
            return BSLValue.fromBool(true);
        }));

        // IndicatorSetString(property_id, value) — MQL5 indicator string property
        env.defineFunction(BSLFunction.builtIn("IndicatorSetString", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Same as IndicatorSetInteger, but the value is stored as a string.
            int propId = (int) args[0].asLong();
            String propVal = args[1].asString();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setProperty(propId, BSLValue.fromString(propVal));
            }
            return BSLValue.fromBool(true);
        }));

        // SetLevelValue(level, value)
        env.defineFunction(BSLFunction.builtIn("SetLevelValue", "void", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.voidValue();
            // The level index and value are stored only when an indicator context exists.
            int level = (int) args[0].asLong();
            double val = args[1].asDouble();
            if (instance != null && instance.indicatorContext != null) {
                instance.indicatorContext.setLevelValue(level, val);
            }
            return BSLValue.voidValue();
        }));

        // SetLevelStyle(level, style, color) — no-op
        env.defineFunction(BSLFunction.builtIn("SetLevelStyle", "void", (args, environment) -> {
            // A no-op; level styles are not stored.
            return BSLValue.voidValue();
        }));

        // OrderCloseBy(ticket, opposite) — closes both tickets at market
        env.defineFunction(BSLFunction.builtIn("OrderCloseBy", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Tickets are narrowed to int. Both closes are attempted, each with lots 0, price 0
            // and slippage 3, even if the first fails, and true needs both.
            int ticket = (int) args[0].asLong();
            int oppositeTicket = (int) args[1].asLong();
            BSLTradingBridge bridgeBy = BSLTradingBridge.getInstance();
            boolean closed = bridgeBy.orderClose(ticket, 0, 0, 3);
            boolean oppositeClosed = bridgeBy.orderClose(oppositeTicket, 0, 0, 3);
            return BSLValue.fromBool(closed && oppositeClosed);
        }));

        // ExpertRemove — stops the currently running robot
        env.defineFunction(BSLFunction.builtIn("ExpertRemove", "void", (args, environment) -> {
            // Returns at once; the current OnTick runs to its end.
            System.out.println("🤖 ExpertRemove() called — EA will stop after current tick");
            if (instance != null) {
                // The robot stays in activeRobots with its poll task, which returns at the state
                // check from now on. OnDeinit is not called, and startAutoTrading does not restart
                // a STOPPED robot.
                instance.state = RobotState.STOPPED;
            }
            return BSLValue.voidValue();
        }));

        // GlobalVariableName(index) — returns name of global var at position index
        env.defineFunction(BSLFunction.builtIn("GlobalVariableName", "string", (args, environment) -> {
            // A missing index gives "" rather than an error.
            if (args.length < 1)
                return BSLValue.fromString("");
            int idx = (int) args[0].asLong();
            BSLGlobalVariableStore store = BSLGlobalVariableStore.getInstance();
            // Sort keys alphabetically for a stable enumeration order
            TreeSet<String> sortedKeys = new TreeSet<>(store.getAll().keySet());
            // Names are sorted alphabetically on each call, so index 0 of {"b", "a"} is "a", and
            // creating a variable shifts the indexes after it.
            List<String> keyList = new ArrayList<>(sortedKeys);
            return BSLValue.fromString((idx >= 0 && idx < keyList.size()) ? keyList.get(idx) : "");
        }));

        // ObjectCreate(name, type, sub_window, time1, price1) → bool
        env.defineFunction(BSLFunction.builtIn("ObjectCreate", "bool", (args, environment) -> {
            // Five arguments: name, type, sub-window (ignored), time and price. The call returns
            // true even when no chart controller is set.
            if (args.length < 5)
                return BSLValue.fromBool(false);
            String objName = args[0].asString();
            int objType = (int) args[1].asLong();
            long time = args[3].asLong();
            double price = args[4].asDouble();
            System.out.println("📐 ObjectCreate: name=" + objName + " type=" + objType + " price=" + price
                    + " chartCtrl=" + (instance != null && instance.chartController != null ? "SET" : "NULL"));
            if (instance != null && instance.chartController instanceof SimpleChartController cc) {
                Platform.runLater(() -> cc.robotObjectCreate(objName, objType, time, price));
            }
            return BSLValue.fromBool(true);
        }));

        // ObjectDelete(name) → bool
        env.defineFunction(BSLFunction.builtIn("ObjectDelete", "bool", (args, environment) -> {
            // Returns true even when no chart controller is set or the object does not exist.
            if (args.length < 1)
                return BSLValue.fromBool(false);
            String objName = args[0].asString();
            if (instance != null && instance.chartController instanceof SimpleChartController cc) {
                Platform.runLater(() -> cc.robotObjectDelete(objName));
            }
            return BSLValue.fromBool(true);
        }));

        // ObjectSet(name, prop_id, value) → bool
        env.defineFunction(BSLFunction.builtIn("ObjectSet", "bool", (args, environment) -> {
            // The value is always read as a double, so integer properties arrive as doubles at the
            // chart.
            if (args.length < 3)
                return BSLValue.fromBool(false);
            String objName = args[0].asString();
            int propId = (int) args[1].asLong();
            double val = args[2].asDouble();
            if (instance != null && instance.chartController instanceof SimpleChartController cc) {
                Platform.runLater(() -> cc.robotObjectSet(objName, propId, val));
            }
            return BSLValue.fromBool(true);
        }));

        // ===== OBJECT FUNCTION STUBS (graphical objects on chart) =====
        // No-ops so robots using them still run
        env.defineFunction(BSLFunction.builtIn("ObjectGet", "double", (args, i) -> BSLValue.fromDouble(0)));
        // These return fixed values, so ObjectFind reports -1 and ObjectsTotal reports 0 even
        // after ObjectCreate put objects on the chart.
        env.defineFunction(BSLFunction.builtIn("ObjectSetText", "bool", (args, i) -> BSLValue.fromBool(true)));
        env.defineFunction(BSLFunction.builtIn("ObjectSetString", "bool", (args, i) -> BSLValue.fromBool(true)));
        env.defineFunction(BSLFunction.builtIn("ObjectSetInteger", "bool", (args, i) -> BSLValue.fromBool(true)));
        env.defineFunction(BSLFunction.builtIn("ObjectSetDouble", "bool", (args, i) -> BSLValue.fromBool(true)));
        env.defineFunction(BSLFunction.builtIn("ObjectFind", "int", (args, i) -> BSLValue.fromInt(-1)));
        env.defineFunction(BSLFunction.builtIn("ObjectsTotal", "int", (args, i) -> BSLValue.fromInt(0)));
        env.defineFunction(BSLFunction.builtIn("ObjectName", "string", (args, i) -> BSLValue.fromString("")));
        env.defineFunction(BSLFunction.builtIn("ObjectDescription", "string", (args, i) -> BSLValue.fromString("")));
        env.defineFunction(
                BSLFunction.builtIn("ObjectGetValueByTime", "double", (args, i) -> BSLValue.fromDouble(0)));
        env.defineFunction(
                BSLFunction.builtIn("ObjectGetTimeByValue", "datetime", (args, i) -> BSLValue.fromLong(0)));
        env.defineFunction(BSLFunction.builtIn("ObjectMove", "bool", (args, i) -> BSLValue.fromBool(true)));
        env.defineFunction(BSLFunction.builtIn("ObjectsDeleteAll", "int", (args, i) -> BSLValue.fromInt(0)));

        // Global Variable functions — MT4-compatible, backed by BSLGlobalVariableStore
        BSLGlobalVariableStore gvStore = BSLGlobalVariableStore.getInstance();
        // The store is one shared object, so robots see and change each other's global variables.
        env.defineFunction(BSLFunction.builtIn("GlobalVariableSet", "datetime", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromLong(0L);
            return BSLValue
                    .fromLong(gvStore.globalVariableSet(args[0].asString(), args[1].asDouble()));
        }));

        // A missing name argument gives 0.0.
        env.defineFunction(BSLFunction.builtIn("GlobalVariableGet", "double", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromDouble(0.0);
            return BSLValue.fromDouble(gvStore.globalVariableGet(args[0].asString()));
        }));

        // GlobalVariableDel and GlobalVariableDelete are the same operation.
        env.defineFunction(BSLFunction.builtIn("GlobalVariableDel", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            return BSLValue.fromBool(gvStore.globalVariableDel(args[0].asString()));
        }));

        env.defineFunction(BSLFunction.builtIn("GlobalVariableDelete", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            return BSLValue.fromBool(gvStore.globalVariableDel(args[0].asString()));
        }));

        // A missing name argument gives false.
        env.defineFunction(BSLFunction.builtIn("GlobalVariableCheck", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            return BSLValue.fromBool(gvStore.globalVariableCheck(args[0].asString()));
        }));

        env.defineFunction(
                BSLFunction.builtIn("GlobalVariableSetOnCondition", "bool", (args, environment) -> {
                    // Argument order is (name, new value, check value), passed to the store
                    // unchanged.
                    if (args.length < 3)
                        return BSLValue.fromBool(false);
                    return BSLValue
                            .fromBool(gvStore.globalVariableSetOnCondition(args[0].asString(),
                                    args[1].asDouble(), args[2].asDouble()));
                }));

        // The name and value are passed to the store's temporary-variable method.
        env.defineFunction(BSLFunction.builtIn("GlobalVariableTemp", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            return BSLValue.fromBool(gvStore.globalVariableTemp(args[0].asString(), args[1].asDouble()));
        }));

        // GlobalVariablesTotal: returns current count of globals
        env.defineFunction(BSLFunction.builtIn("GlobalVariablesTotal", "int", (args, environment) -> {
            // The count covers variables from every robot.
            return BSLValue.fromInt(gvStore.globalVariablesTotal());
        }));

        // GlobalVariablesDeleteAll: clears all globals matching the prefix (all if empty
        // string)
        env.defineFunction(BSLFunction.builtIn("GlobalVariablesDeleteAll", "bool", (args, environment) -> {
            // No argument means an empty prefix, which the store receives as "" and matches
            // against every name.
            return BSLValue
                    .fromBool(gvStore.globalVariablesDeleteAll(args.length > 0 ? args[0].asString() : ""));
        }));

        // GlobalVariableTime: returns the last access time of the variable
        env.defineFunction(BSLFunction.builtIn("GlobalVariableTime", "datetime", (args, environment) -> {
            // A missing name argument gives 0.
            if (args.length < 1)
                return BSLValue.fromLong(0L);
            return BSLValue.fromLong(gvStore.globalVariableTime(args[0].asString()));
        }));

        // File functions (for BSL file operations)
        BSLFileManager bslFileManager = BSLFileManager.getInstance();

        env.defineFunction(BSLFunction.builtIn("FileOpen", "int", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromInt(-1);
            // The optional third argument is a character code: 59 gives ';'. The default delimiter
            // is ','.
            int fh = bslFileManager.fileOpen(args[0].asString(), (int) args[1].asLong(),
                    args.length > 2 ? (char) (int) args[2].asLong() : ',');
            return BSLValue.fromInt(fh);
        }));

        env.defineFunction(BSLFunction.builtIn("FileClose", "void", (args, environment) -> {
            // Without an argument the call does nothing.
            if (args.length > 0)
                bslFileManager.fileClose((int) args[0].asLong());
            return BSLValue.voidValue();
        }));

        env.defineFunction(BSLFunction.builtIn("FileReadString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("");
            // A missing handle argument gives "".
            return BSLValue.fromString(bslFileManager.fileReadString((int) args[0].asLong()));
        }));

        env.defineFunction(BSLFunction.builtIn("FileReadNumber", "double", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromDouble(0.0);
            // Reads a number through the file manager; a missing handle gives 0.0.
            return BSLValue.fromDouble(bslFileManager.fileReadNumber((int) args[0].asLong()));
        }));

        // FileReadDouble
        env.defineFunction(BSLFunction.builtIn("FileReadDouble", "double", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromDouble(0.0);
            return BSLValue.fromDouble(bslFileManager.fileReadDouble((int) args[0].asLong()));
        }));

        // FileReadInteger
        env.defineFunction(BSLFunction.builtIn("FileReadInteger", "int", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromInt(0);
            // A missing handle argument gives 0.
            return BSLValue.fromInt(bslFileManager.fileReadInteger((int) args[0].asLong()));
        }));

        // FileWriteString
        env.defineFunction(BSLFunction.builtIn("FileWriteString", "int", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromInt(0);
            // The handle and string are passed as they are; the file manager's count is returned.
            return BSLValue.fromInt(
                    bslFileManager.fileWriteString((int) args[0].asLong(), args[1].asString()));
        }));

        // FileWrite — MT4 variadic
        env.defineFunction(BSLFunction.builtIn("FileWrite", "int", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromInt(0);
            String[] values = new String[args.length - 1];
            // Every argument after the handle is converted to its string form before writing.
            for (int i = 1; i < args.length; i++)
                values[i - 1] = args[i].asString();
            return BSLValue.fromInt(bslFileManager.fileWrite((int) args[0].asLong(), values));
        }));

        // FileWriteDouble
        env.defineFunction(BSLFunction.builtIn("FileWriteDouble", "int", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromInt(0);
            // The digit count defaults to 8, as in DoubleToString.
            int digits = args.length > 2 ? (int) args[2].asLong() : 8;
            return BSLValue.fromInt(
                    bslFileManager.fileWriteDouble((int) args[0].asLong(), args[1].asDouble(), digits));
        }));

        // FileWriteInteger
        env.defineFunction(BSLFunction.builtIn("FileWriteInteger", "int", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromInt(0);
            // Both arguments are narrowed to int.
            return BSLValue.fromInt(
                    bslFileManager.fileWriteInteger((int) args[0].asLong(), (int) args[1].asLong()));
        }));

        // FileDelete (filesystem-level)
        env.defineFunction(BSLFunction.builtIn("FileDelete", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            // The flags default to 0.
            int flags = args.length > 1 ? (int) args[1].asLong() : 0;
            return BSLValue.fromBool(bslFileManager.fileDelete(args[0].asString(), flags));
        }));

        // FileIsExist
        env.defineFunction(BSLFunction.builtIn("FileIsExist", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            int flags = args.length > 1 ? (int) args[1].asLong() : 0;
            // The flags default to 0.
            return BSLValue.fromBool(bslFileManager.fileIsExist(args[0].asString(), flags));
        }));

        // FileTell
        env.defineFunction(BSLFunction.builtIn("FileTell", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0L);
            // A missing handle gives 0.
            return BSLValue.fromLong(bslFileManager.fileTell((int) args[0].asLong()));
        }));

        // FileSeek
        env.defineFunction(BSLFunction.builtIn("FileSeek", "bool", (args, environment) -> {
            if (args.length < 3)
                return BSLValue.fromBool(false);
            // Argument order is (handle, offset, origin); the offset stays a long.
            return BSLValue.fromBool(bslFileManager.fileSeek((int) args[0].asLong(),
                    args[1].asLong(), (int) args[2].asLong()));
        }));

        // FileSize
        env.defineFunction(BSLFunction.builtIn("FileSize", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0L);
            // A missing handle gives 0.
            return BSLValue.fromLong(bslFileManager.fileSize((int) args[0].asLong()));
        }));

        // FileFlush
        env.defineFunction(BSLFunction.builtIn("FileFlush", "void", (args, environment) -> {
            // Without an argument the call does nothing.
            if (args.length > 0)
                bslFileManager.fileFlush((int) args[0].asLong());
            return BSLValue.voidValue();
        }));

        // FileCopy (filesystem-level)
        env.defineFunction(BSLFunction.builtIn("FileCopy", "bool", (args, environment) -> {
            if (args.length < 4)
                return BSLValue.fromBool(false);
            // Argument order is (source name, source flags, destination name, destination flags).
            return BSLValue.fromBool(bslFileManager.fileCopy(args[0].asString(), (int) args[1].asLong(),
                    args[2].asString(), (int) args[3].asLong()));
        }));

        // FileMove
        env.defineFunction(BSLFunction.builtIn("FileMove", "bool", (args, environment) -> {
            if (args.length < 4)
                return BSLValue.fromBool(false);
            // Same argument order as FileCopy.
            return BSLValue.fromBool(bslFileManager.fileMove(args[0].asString(), (int) args[1].asLong(),
                    args[2].asString(), (int) args[3].asLong()));
        }));

        // FileIsEnding
        env.defineFunction(BSLFunction.builtIn("FileIsEnding", "bool", (args, environment) -> {
            // A missing handle reports true, so a loop reading until the end stops at once.
            if (args.length < 1)
                return BSLValue.fromBool(true);
            return BSLValue.fromBool(bslFileManager.fileIsEnding((int) args[0].asLong()));
        }));

        // FileRead — alias for FileReadString (MQL5 compat)
        env.defineFunction(BSLFunction.builtIn("FileRead", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("");
            // The same read as FileReadString.
            return BSLValue.fromString(bslFileManager.fileReadString((int) args[0].asLong()));
        }));

        // FileReadFloat — alias for FileReadDouble (MQL5 compat)
        env.defineFunction(BSLFunction.builtIn("FileReadFloat", "double", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromDouble(0.0);
            // The same read as FileReadDouble.
            return BSLValue.fromDouble(bslFileManager.fileReadDouble((int) args[0].asLong()));
        }));

        // FileReadLong — alias for FileReadNumber as long
        env.defineFunction(BSLFunction.builtIn("FileReadLong", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0L);
            // The cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
            return BSLValue.fromLong((long) bslFileManager.fileReadNumber((int) args[0].asLong()));
        }));

        // FileReadBool — alias for reading bool string
        env.defineFunction(BSLFunction.builtIn("FileReadBool", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            // Only "true" in any case and "1" count as true; "yes" or "2" give false.
            String s = bslFileManager.fileReadString((int) args[0].asLong()).trim();
            return BSLValue
                    .fromBool("true".equalsIgnoreCase(s) || "1".equals(s));
        }));

        // FileReadArray — stub
        env.defineFunction(BSLFunction.builtIn("FileReadArray", "int", (args, environment) -> {
            // A fixed 0; no array is read or written.
            return BSLValue.fromInt(0);
        }));

        // FileWriteArray — stub
        env.defineFunction(BSLFunction.builtIn("FileWriteArray", "int", (args, environment) -> {
            return BSLValue.fromInt(0);
        }));

        // FileOpenHistory — stub
        env.defineFunction(BSLFunction.builtIn("FileOpenHistory", "int", (args, environment) -> {
            // Always returns INVALID_HANDLE.
            return BSLValue.fromInt(-1); // INVALID_HANDLE
        }));

        // FileFindFirst/Next/Close — stubs (filesystem enumeration)
        env.defineFunction(BSLFunction.builtIn("FileFindFirst", "long", (args, environment) -> {
            // File enumeration is not supported: the first call fails with -1 and the next returns
            // false.
            return BSLValue.fromLong(-1L); // INVALID_HANDLE
        }));
        env.defineFunction(BSLFunction.builtIn("FileFindNext", "bool", (args, environment) -> {
            return BSLValue.fromBool(false);
        }));
        env.defineFunction(BSLFunction.builtIn("FileFindClose", "void", (args, environment) -> {
            return BSLValue.voidValue();
        }));

        // SymbolInfoDouble(symbol, prop_id) -- returns live market info
        env.defineFunction(BSLFunction.builtIn("SymbolInfoDouble", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);
            // The symbol argument is used only for bid and ask; point and tick size come from the
            // bridge's current symbol.
            String sym = args[0].asString();
            int propId = (int) args[1].asLong();
            BSLTradingBridge sBridge = BSLTradingBridge.getInstance();
            // The cases match the SYMBOL_ constants defined above, plus 0 and 1 for bid and ask;
            // unknown ids return 0.0.
            switch (propId) {
                case 0: // SYMBOL_BID
                    return BSLValue.fromDouble(sBridge.getBid(sym));
                case 1: // SYMBOL_ASK
                    return BSLValue.fromDouble(sBridge.getAsk(sym));
                case 16: // SYMBOL_POINT
                    return BSLValue.fromDouble(sBridge.getPoint());
                case 18: // SYMBOL_SWAP_LONG
                    return BSLValue.fromDouble(0.0);
                case 19: // SYMBOL_SWAP_SHORT
                    return BSLValue.fromDouble(0.0);
                case 23: // SYMBOL_TRADE_TICK_SIZE
                    return BSLValue.fromDouble(sBridge.getPoint());
                case 24: // SYMBOL_TRADE_TICK_VALUE
                    return BSLValue.fromDouble(1.0);
                case 26: // SYMBOL_VOLUME_MIN
                    return BSLValue.fromDouble(0.01);
                case 27: // SYMBOL_VOLUME_MAX
                    return BSLValue.fromDouble(100.0);
                case 28: // SYMBOL_VOLUME_STEP
                    return BSLValue.fromDouble(0.01);
                default:
                    return BSLValue.fromDouble(0.0);
            }
        }));

        // SymbolInfoInteger(symbol, prop_id)
        env.defineFunction(BSLFunction.builtIn("SymbolInfoInteger", "int", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromInt(0);
            // The symbol argument is ignored; digits come from the bridge's current symbol, and 22
            // and 36 return fixed numbers.
            int propId = (int) args[1].asLong();
            switch (propId) {
                case 17: // digits
                    return BSLValue.fromInt(bridge.getDigits());
                case 22:
                    return BSLValue.fromInt(1);
                case 36:
                    return BSLValue.fromInt(13);
                default:
                    return BSLValue.fromInt(0);
            }
        }));

        // SymbolInfoString(symbol, prop_id)
        env.defineFunction(BSLFunction.builtIn("SymbolInfoString", "string", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromString("");
            // Property 0 returns the bridge's current symbol rather than the argument; 8 and 9
            // return fixed text.
            int propId = (int) args[1].asLong();
            switch (propId) {
                case 0: // symbol name
                    return BSLValue.fromString(bridge.getSymbol());
                case 9:
                    return BSLValue.fromString("USD");
                case 8:
                    return BSLValue.fromString("USD");
                default:
                    return BSLValue.fromString("");
            }
        }));

        // EventSetTimer(seconds) -- schedules OnTimer()
        env.defineFunction(BSLFunction.builtIn("EventSetTimer", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            // Zero or negative seconds return false and leave any running timer untouched.
            int seconds = (int) args[0].asLong();
            if (seconds <= 0)
                return BSLValue.fromBool(false);
            // Cancel existing timer if any
            if (instance.timerFuture != null) {
                instance.timerFuture.cancel(false);
            }
            // The first OnTimer runs one full interval after this call. It takes the bridge
            // monitor like OnTick, so timer and tick code never run at the same time. Executor
            // robots get a task that does nothing.
            instance.timerFuture = tickScheduler.scheduleAtFixedRate(() -> {
                // Do not execute unless auto trading is on and the robot is running
                if (!autoTradingEnabled || instance.state != RobotState.RUNNING)
                    return;
                try {
                    if (instance.useInterpreter && instance.interpreter != null) {
                        // Call OnTimer() on the BSLInterpreter, under the OnTick lock and symbol
                        synchronized (bridge) {
                            bridge.setCurrentSymbol(instance.symbol);
                            instance.interpreter.callOnTimer();
                        }
                    }
                } catch (Exception ignored) {
                }
            }, seconds, seconds, TimeUnit.SECONDS);
            return BSLValue.fromBool(true);
        }));

        // EventKillTimer() -- stops OnTimer() execution
        env.defineFunction(BSLFunction.builtIn("EventKillTimer", "void", (args, environment) -> {
            // Cancels whichever timer is active, second or millisecond, since both use the same
            // field.
            if (instance.timerFuture != null) {
                instance.timerFuture.cancel(false);
                instance.timerFuture = null;
            }
            return BSLValue.voidValue();
        }));

        // EventSetMillisecondTimer(milliseconds) -- runs OnTimer() at ms intervals
        env.defineFunction(BSLFunction.builtIn("EventSetMillisecondTimer", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            int ms = (int) args[0].asLong();
            if (ms <= 0)
                return BSLValue.fromBool(false);
            // Replaces any seconds-based timer too, since both schedules share the timerFuture
            // field.
            if (instance.timerFuture != null) {
                instance.timerFuture.cancel(false);
            }
            instance.timerFuture = tickScheduler.scheduleAtFixedRate(() -> {
                if (!autoTradingEnabled || instance.state != RobotState.RUNNING)
                    return;
                try {
                    if (instance.useInterpreter && instance.interpreter != null) {
                        synchronized (bridge) {
                            bridge.setCurrentSymbol(instance.symbol);
                            instance.interpreter.callOnTimer();
                        }
                    }
                } catch (Exception ignored) {
                }
            }, ms, ms, TimeUnit.MILLISECONDS);
            return BSLValue.fromBool(true);
        }));

        // SeriesInfoInteger(symbol, timeframe, prop)
        // prop=0 → bars total
        env.defineFunction(BSLFunction.builtIn("SeriesInfoInteger", "int", (args, environment) -> {
            // Only prop 0 returns a value, this robot's candle count; the other props return 0.
            if (args.length < 3)
                return BSLValue.fromInt(0);
            int prop = (int) args[2].asLong();
            if (prop == 0) { // SERIES_BARS_COUNT
                return BSLValue.fromInt(indicatorCalc.getBars());
            }
            return BSLValue.fromInt(0);
        }));

        // CopyClose(symbol, period, start_pos, count, buffer[]) — returns count copied
        env.defineFunction(BSLFunction.builtIn("CopyClose", "int", (args, environment) -> {
            if (args.length < 5 || !args[4].isArray())
                return BSLValue.fromInt(0);
            // Writes into the given array in place at positions 0 to count - 1, reading closes
            // from shift start + i.
            int start = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int copied = 0;
            for (int i = 0; i < count; i++) {
                double close = indicatorCalc.getClose(start + i);
                // Non-positive closes are skipped but i still advances, so that slot keeps its old
                // value and the count falls short. Example: array of 2 with count 3 writes two
                // values and returns 2.
                if (close > 0 && i < args[4].arraySize()) {
                    args[4].setElement(i, BSLValue.fromDouble(close));
                    copied++;
                }
            }
            return BSLValue.fromInt(copied);
        }));

        // CopyHigh / CopyLow / CopyOpen / CopyTime / CopyTickVolume / CopySpread /
        // CopyRates
        env.defineFunction(BSLFunction.builtIn("CopyHigh", "int", (args, environment) -> {
            if (args.length < 5 || !args[4].isArray())
                return BSLValue.fromInt(0);
            // Same layout and skipping rule as CopyClose.
            int start = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int copied = 0;
            for (int i = 0; i < count; i++) {
                double v = indicatorCalc.getHigh(start + i);
                if (v > 0 && i < args[4].arraySize()) {
                    args[4].setElement(i, BSLValue.fromDouble(v));
                    copied++;
                }
            }
            return BSLValue.fromInt(copied);
        }));
        env.defineFunction(BSLFunction.builtIn("CopyLow", "int", (args, environment) -> {
            if (args.length < 5 || !args[4].isArray())
                return BSLValue.fromInt(0);
            // Same layout and skipping rule as CopyClose.
            int start = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int copied = 0;
            for (int i = 0; i < count; i++) {
                double v = indicatorCalc.getLow(start + i);
                if (v > 0 && i < args[4].arraySize()) {
                    args[4].setElement(i, BSLValue.fromDouble(v));
                    copied++;
                }
            }
            return BSLValue.fromInt(copied);
        }));
        env.defineFunction(BSLFunction.builtIn("CopyOpen", "int", (args, environment) -> {
            if (args.length < 5 || !args[4].isArray())
                return BSLValue.fromInt(0);
            // Same layout and skipping rule as CopyClose.
            int start = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int copied = 0;
            for (int i = 0; i < count; i++) {
                double v = indicatorCalc.getOpen(start + i);
                if (v > 0 && i < args[4].arraySize()) {
                    args[4].setElement(i, BSLValue.fromDouble(v));
                    copied++;
                }
            }
            return BSLValue.fromInt(copied);
        }));
        env.defineFunction(BSLFunction.builtIn("CopyTime", "int", (args, environment) -> {
            if (args.length < 5 || !args[4].isArray())
                return BSLValue.fromInt(0);
            int start = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int copied = 0;
            for (int i = 0; i < count; i++) {
                // Unlike the price copies, times are written even when zero, so only the array
                // length limits the count.
                long t = indicatorCalc.getTime(start + i);
                if (i < args[4].arraySize()) {
                    args[4].setElement(i, BSLValue.fromLong(t));
                    copied++;
                }
            }
            return BSLValue.fromInt(copied);
        }));
        env.defineFunction(BSLFunction.builtIn("CopyTickVolume", "int", (args, environment) -> {
            if (args.length < 5 || !args[4].isArray())
                return BSLValue.fromInt(0);
            int start = (int) args[2].asLong();
            int count = (int) args[3].asLong();
            int copied = 0;
            for (int i = 0; i < count; i++) {
                // Volumes are written even when zero, like CopyTime.
                long v = indicatorCalc.getVolume(start + i);
                if (i < args[4].arraySize()) {
                    args[4].setElement(i, BSLValue.fromLong(v));
                    copied++;
                }
            }
            return BSLValue.fromInt(copied);
        }));
        env.defineFunction(BSLFunction.builtIn("CopySpread", "int", (args, environment) -> {
            // A fixed 0; the buffer is not touched.
            return BSLValue.fromInt(0); // Spread history not tracked
        }));
        env.defineFunction(BSLFunction.builtIn("CopyRates", "int", (args, environment) -> {
            // A fixed 0, so CopyRates-based scripts get no bars.
            return BSLValue.fromInt(0); // Full struct not supported; user should use CopyClose/High/Low etc.
        }));

        // ChartRedraw() — refresh chart display
        env.defineFunction(BSLFunction.builtIn("ChartRedraw", "void", (args, environment) -> {
            // Queued on the JavaFX thread; without a chart controller the call does nothing.
            if (instance.chartController instanceof SimpleChartController) {
                Platform.runLater(() -> ((SimpleChartController) instance.chartController).redrawChart());
            }
            return BSLValue.voidValue();
        }));

        // ChartID() — returns a handle for the robot's chart (0 if none)
        env.defineFunction(BSLFunction.builtIn("ChartID", "long", (args, environment) -> {
            // Uses the controller's hashCode, so the id is stable for one chart but not guaranteed
            // unique across charts.
            return BSLValue.fromLong(instance.chartController != null ? instance.chartController.hashCode()
                    : 0L);
        }));

        // ChartPeriod(chart_id) — returns timeframe period of chart
        env.defineFunction(BSLFunction.builtIn("ChartPeriod", "int", (args, environment) -> {
            // The chart_id argument is ignored; the period of the bridge's current symbol is
            // returned.
            return BSLValue.fromInt(bridge.getPeriod());
        }));

        // ChartSymbol(chart_id) — returns symbol of chart
        env.defineFunction(BSLFunction.builtIn("ChartSymbol", "string", (args, environment) -> {
            // The chart_id argument is ignored, as in ChartPeriod.
            return BSLValue.fromString(bridge.getSymbol());
        }));

        // ChartSetInteger / ChartGetInteger stubs
        env.defineFunction(BSLFunction.builtIn("ChartSetInteger", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartGetInteger", "long", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromLong(0);
            int prop = (int) args[1].asLong();
            // Visible bars are this robot's candle count capped at 50: 300 candles give 50, 20
            // give 20.
            switch (prop) {
                case 0:
                    return BSLValue
                            .fromLong(indicatorCalc.getBars() > 50 ? 50 : indicatorCalc.getBars()); // CHART_VISIBLE_BARS
                case 8:
                    return BSLValue.fromLong(0); // CHART_SHIFT
                case 9:
                    return BSLValue.fromLong(1); // CHART_AUTOSCROLL
                default:
                    return BSLValue.fromLong(0);
            }
        }));
        env.defineFunction(BSLFunction.builtIn("ChartSetDouble", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartGetDouble", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);
            int prop = (int) args[1].asLong();
            // The price range is approximated from the bid: a bid of 1.2 gives 1.1988 and 1.2012.
            switch (prop) {
                case 2:
                    return BSLValue.fromDouble(bridge.getBid() * 0.999); // CHART_PRICE_MIN approximation
                case 3:
                    return BSLValue.fromDouble(bridge.getBid() * 1.001); // CHART_PRICE_MAX approximation
                default:
                    return BSLValue.fromDouble(0.0);
            }
        }));
        env.defineFunction(BSLFunction.builtIn("ChartSetString", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartGetString", "string", (args, environment) -> {
            return BSLValue.fromString("");
        }));
        env.defineFunction(BSLFunction.builtIn("ChartNavigate", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartWindowFind", "int", (args, environment) -> {
            return BSLValue.fromInt(0); // Always main window
        }));
        // WindowFind — alias for ChartWindowFind
        env.defineFunction(BSLFunction.builtIn("WindowFind", "int", (args, environment) -> {
            return BSLValue.fromInt(0);
        }));
        env.defineFunction(BSLFunction.builtIn("WindowBarsPerChart", "int", (args, environment) -> {
            // The same cap of 50 as CHART_VISIBLE_BARS.
            return BSLValue.fromInt(indicatorCalc.getBars() > 50 ? 50 : indicatorCalc.getBars());
        }));
        env.defineFunction(BSLFunction.builtIn("WindowFirstVisibleBar", "int", (args, environment) -> {
            // Candles minus 50: 300 candles give 250, and 50 or fewer give 0.
            return BSLValue.fromInt(indicatorCalc.getBars() > 50 ? indicatorCalc.getBars() - 50 : 0);
        }));
        env.defineFunction(BSLFunction.builtIn("WindowPriceMin", "double", (args, environment) -> {
            // The same 0.1 percent band below and above the current bid as ChartGetDouble.
            return BSLValue.fromDouble(bridge.getBid() * 0.999);
        }));
        env.defineFunction(BSLFunction.builtIn("WindowPriceMax", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getBid() * 1.001);
        }));
        // WindowTimeOnDropped() — returns the current time
        env.defineFunction(BSLFunction.builtIn("WindowTimeOnDropped", "datetime", (args, environment) -> {
            // Returns the current time in epoch seconds and the current bid, since there is no
            // drop position.
            return BSLValue.fromLong(System.currentTimeMillis() / 1000L);
        }));
        // WindowPriceOnDropped() — returns the current bid
        env.defineFunction(BSLFunction.builtIn("WindowPriceOnDropped", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getBid());
        }));
        // WindowXOnDropped() — returns X pixel coord of drop
        env.defineFunction(BSLFunction.builtIn("WindowXOnDropped", "int", (args, environment) -> {
            return BSLValue.fromInt(0);
        }));
        // WindowYOnDropped() — returns Y pixel coord of drop
        env.defineFunction(BSLFunction.builtIn("WindowYOnDropped", "int", (args, environment) -> {
            return BSLValue.fromInt(0);
        }));
        // WindowsTotal() — returns number of chart windows
        env.defineFunction(BSLFunction.builtIn("WindowsTotal", "int", (args, environment) -> {
            // A fixed single window; WindowIsVisible and ChartWindowOnDropped are fixed too.
            return BSLValue.fromInt(1);
        }));
        // WindowIsVisible(win_index) — check if chart window is visible
        env.defineFunction(BSLFunction.builtIn("WindowIsVisible", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));
        // ChartWindowOnDropped() — window index where indicator/template was dropped
        env.defineFunction(BSLFunction.builtIn("ChartWindowOnDropped", "int", (args, environment) -> {
            return BSLValue.fromInt(0);
        }));
        // ChartOpen() — stub, returns 0
        env.defineFunction(BSLFunction.builtIn("ChartOpen", "long", (args, environment) -> {
            // Chart opening and listing calls are stubs returning 0 or true.
            return BSLValue.fromLong(0);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartClose", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartFirst", "long", (args, environment) -> {
            return BSLValue.fromLong(0);
        }));
        env.defineFunction(BSLFunction.builtIn("ChartNext", "long", (args, environment) -> {
            return BSLValue.fromLong(0);
        }));

        env.defineFunction(BSLFunction.builtIn("ObjectGetInteger", "long", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromLong(0);
            // A fixed 0 whatever the object or property.
            return BSLValue.fromLong(0);
        }));
        env.defineFunction(BSLFunction.builtIn("ObjectGetDouble", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);
            return BSLValue.fromDouble(0.0);
        }));
        env.defineFunction(BSLFunction.builtIn("ObjectGetString", "string", (args, environment) -> {
            return BSLValue.fromString("");
        }));
        env.defineFunction(BSLFunction.builtIn("ObjectType", "int", (args, environment) -> {
            // A fixed -1, matching ObjectFind's "not found".
            return BSLValue.fromInt(-1);
        }));

        // ============================================
        // MQL5 position / order / history functions
        // ============================================
        // These provide MQL5-compatible trade management APIs
        // bridged to BSTrader's trading engine

        // PositionsTotal() - MQL5 version (returns total open positions)
        env.defineFunction(BSLFunction.builtIn("PositionsTotal", "int", (args, environment) -> {
            // The same count as OrdersTotal; pending orders are not filtered out here.
            return BSLValue.fromInt(bridge.ordersTotal());
        }));

        // PositionSelect(symbol) - selects first position matching symbol
        env.defineFunction(BSLFunction.builtIn("PositionSelect", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            String posSymbol = args[0].asString();
            int total = bridge.ordersTotal();
            for (int i = 0; i < total; i++) {
                if (bridge.orderSelect(i, 0, 0)) {
                    // Type 1 or below means a market position, per the OP_ values. The scan stops
                    // at the first match and leaves it selected; when nothing matches, the last
                    // order examined stays selected.
                    if (bridge.orderSymbol().equals(posSymbol) && bridge.orderType() <= 1) {
                        return BSLValue.fromBool(true);
                    }
                }
            }
            return BSLValue.fromBool(false);
        }));

        // PositionSelectByTicket(ticket)
        env.defineFunction(BSLFunction.builtIn("PositionSelectByTicket", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            // The ticket is narrowed to int, so tickets beyond the int range select a different
            // number.
            int ticket = (int) args[0].asLong();
            return BSLValue.fromBool(bridge.orderSelect(ticket, 1, 0));
        }));

        // PositionGetTicket(index)
        env.defineFunction(BSLFunction.builtIn("PositionGetTicket", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0);
            int idx = (int) args[0].asLong();
            // Selects by position in open trades and returns the ticket, leaving that order
            // selected for the Position* getters.
            if (bridge.orderSelect(idx, 0, 0)) {
                return BSLValue.fromLong(bridge.orderTicket());
            }
            return BSLValue.fromLong(0);
        }));

        // PositionGetDouble(property_id)
        // Property IDs: POSITION_VOLUME=0, POSITION_PRICE_OPEN=1, POSITION_SL=2,
        // POSITION_TP=3, POSITION_PROFIT=4, POSITION_SWAP=5, POSITION_COMMISSION=6
        env.defineFunction(BSLFunction.builtIn("PositionGetDouble", "double", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromDouble(0.0);
            // Reads the order currently selected on the shared bridge; the ids match the POSITION_
            // constants defined below.
            int prop = (int) args[0].asLong();
            switch (prop) {
                case 0:
                    return BSLValue.fromDouble(bridge.orderLots()); // POSITION_VOLUME
                case 1:
                    return BSLValue.fromDouble(bridge.orderOpenPrice()); // POSITION_PRICE_OPEN
                case 2:
                    return BSLValue.fromDouble(bridge.orderStopLoss()); // POSITION_SL
                case 3:
                    return BSLValue.fromDouble(bridge.orderTakeProfit()); // POSITION_TP
                case 4:
                    return BSLValue.fromDouble(bridge.orderProfit()); // POSITION_PROFIT
                case 5:
                    return BSLValue.fromDouble(bridge.orderSwap()); // POSITION_SWAP
                case 6:
                    return BSLValue.fromDouble(bridge.orderCommission()); // POSITION_COMMISSION
                default:
                    return BSLValue.fromDouble(0.0);
            }
        }));

        // PositionGetInteger(property_id)
        // Property IDs: POSITION_TICKET=0, POSITION_TIME=1, POSITION_TYPE=2,
        // POSITION_MAGIC=3
        env.defineFunction(BSLFunction.builtIn("PositionGetInteger", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0);
            int prop = (int) args[0].asLong();
            // Ids 0 to 3 map to ticket, open time, type and magic; any other id returns 0.
            switch (prop) {
                case 0:
                    return BSLValue.fromLong(bridge.orderTicket()); // POSITION_TICKET
                case 1:
                    return BSLValue.fromLong(bridge.orderOpenTime()); // POSITION_TIME
                case 2:
                    return BSLValue.fromLong(bridge.orderType()); // POSITION_TYPE
                case 3:
                    return BSLValue.fromLong(bridge.orderMagicNumber()); // POSITION_MAGIC
                default:
                    return BSLValue.fromLong(0);
            }
        }));

        // PositionGetString(property_id)
        // Property IDs: POSITION_SYMBOL=0, POSITION_COMMENT=1
        env.defineFunction(BSLFunction.builtIn("PositionGetString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("");
            int prop = (int) args[0].asLong();
            // Only symbol (0) and comment (1) are handled.
            switch (prop) {
                case 0:
                    return BSLValue.fromString(bridge.orderSymbol()); // POSITION_SYMBOL
                case 1:
                    return BSLValue.fromString(bridge.orderComment()); // POSITION_COMMENT
                default:
                    return BSLValue.fromString("");
            }
        }));

        // PositionClose(ticket) — MQL5-compatible close by ticket
        env.defineFunction(BSLFunction.builtIn("PositionClose", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            long ticket = args[0].asLong();
            // Lots 0, price 0 and slippage 3 are passed; no Auto Trading gate applies.
            boolean result = bridge.orderClose(ticket, 0, 0, 3);
            return BSLValue.fromBool(result);
        }));

        // ============================================
        // MQL5 order info functions
        // ============================================

        // OrderGetDouble(property_id) — MQL5 compat
        env.defineFunction(BSLFunction.builtIn("OrderGetDouble", "double", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromDouble(0.0);
            int prop = (int) args[0].asLong();
            // The ids match the ORDER_ constants below and read the same selected order as the
            // Position* getters.
            switch (prop) {
                case 0:
                    return BSLValue.fromDouble(bridge.orderLots());
                case 1:
                    return BSLValue.fromDouble(bridge.orderOpenPrice());
                case 2:
                    return BSLValue.fromDouble(bridge.orderStopLoss());
                case 3:
                    return BSLValue.fromDouble(bridge.orderTakeProfit());
                default:
                    return BSLValue.fromDouble(0.0);
            }
        }));

        // OrderGetInteger(property_id) — MQL5 compat
        env.defineFunction(BSLFunction.builtIn("OrderGetInteger", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0);
            int prop = (int) args[0].asLong();
            // The ids match ORDER_TICKET to ORDER_MAGIC below.
            switch (prop) {
                case 0:
                    return BSLValue.fromLong(bridge.orderTicket());
                case 1:
                    return BSLValue.fromLong(bridge.orderOpenTime());
                case 2:
                    return BSLValue.fromLong(bridge.orderType());
                case 3:
                    return BSLValue.fromLong(bridge.orderMagicNumber());
                default:
                    return BSLValue.fromLong(0);
            }
        }));

        // OrderGetString(property_id) — MQL5 compat
        env.defineFunction(BSLFunction.builtIn("OrderGetString", "string", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromString("");
            int prop = (int) args[0].asLong();
            // Symbol and comment only; other ids give "".
            switch (prop) {
                case 0:
                    return BSLValue.fromString(bridge.orderSymbol());
                case 1:
                    return BSLValue.fromString(bridge.orderComment());
                default:
                    return BSLValue.fromString("");
            }
        }));

        // OrderCalcMargin(action, symbol, lots, price, &margin)
        env.defineFunction(BSLFunction.builtIn("OrderCalcMargin", "bool", (args, environment) -> {
            if (args.length < 5)
                return BSLValue.fromBool(false);
            // Returns true whenever at least five arguments are given; nothing is written back to
            // the script.
            double lots = args[2].asDouble();
            // Simple margin calculation based on leverage
            int leverage = bridge.getAccountLeverage();
            if (leverage <= 0)
                leverage = 100;
            // Estimate: lots * contractSize / leverage (simplified)
            double margin = (lots * 100000.0) / leverage;
            // The margin is not written back to the output argument; just return success
            return BSLValue.fromBool(true);
        }));

        // OrderCalcProfit(action, symbol, lots, open_price, close_price, &profit) — stub
        env.defineFunction(BSLFunction.builtIn("OrderCalcProfit", "bool", (args, environment) -> {
            // A fixed true; no profit is computed or returned.
            return BSLValue.fromBool(true);
        }));

        // HistorySelect(from_date, to_date) — history is always available via bridge
        env.defineFunction(BSLFunction.builtIn("HistorySelect", "bool", (args, environment) -> {
            // A fixed true; the date range is ignored.
            return BSLValue.fromBool(true);
        }));

        // HistoryDealsTotal()
        env.defineFunction(BSLFunction.builtIn("HistoryDealsTotal", "int", (args, environment) -> {
            // The same count as OrdersHistoryTotal.
            return BSLValue.fromInt(bridge.ordersHistoryTotal());
        }));

        // HistoryDealGetDouble(ticket, property_id)
        env.defineFunction(BSLFunction.builtIn("HistoryDealGetDouble", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);
            long ticket = args[0].asLong();
            int prop = (int) args[1].asLong();
            // Find order by ticket in history
            if (bridge.orderSelect((int) ticket, 1, 1)) {
                // The lookup by ticket in history (1, 1) replaces the bridge-wide selection.
                // Property ids 2 and 3 have no case and return 0.0, like a failed lookup.
                switch (prop) {
                    case 0:
                        return BSLValue.fromDouble(bridge.orderLots()); // DEAL_VOLUME
                    case 1:
                        return BSLValue.fromDouble(bridge.orderOpenPrice()); // DEAL_PRICE
                    case 4:
                        return BSLValue.fromDouble(bridge.orderProfit()); // DEAL_PROFIT
                    case 5:
                        return BSLValue.fromDouble(bridge.orderSwap()); // DEAL_SWAP
                    case 6:
                        return BSLValue.fromDouble(bridge.orderCommission()); // DEAL_COMMISSION
                }
            }
            return BSLValue.fromDouble(0.0);
        }));

        // HistoryDealGetInteger(ticket, property_id)
        env.defineFunction(BSLFunction.builtIn("HistoryDealGetInteger", "long", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromLong(0);
            long ticket = args[0].asLong();
            int prop = (int) args[1].asLong();
            if (bridge.orderSelect((int) ticket, 1, 1)) {
                // Property 1 has no case and returns 0; 4 returns the open time.
                switch (prop) {
                    case 0:
                        return BSLValue.fromLong(bridge.orderTicket()); // DEAL_TICKET
                    case 2:
                        return BSLValue.fromLong(bridge.orderType()); // DEAL_TYPE
                    case 3:
                        return BSLValue.fromLong(bridge.orderMagicNumber()); // DEAL_MAGIC
                    case 4:
                        return BSLValue.fromLong(bridge.orderOpenTime()); // DEAL_TIME
                }
            }
            return BSLValue.fromLong(0);
        }));

        // HistoryDealGetString(ticket, property_id)
        env.defineFunction(BSLFunction.builtIn("HistoryDealGetString", "string", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromString("");
            long ticket = args[0].asLong();
            int prop = (int) args[1].asLong();
            if (bridge.orderSelect((int) ticket, 1, 1)) {
                // Symbol and comment only; a failed lookup gives "".
                switch (prop) {
                    case 0:
                        return BSLValue.fromString(bridge.orderSymbol()); // DEAL_SYMBOL
                    case 1:
                        return BSLValue.fromString(bridge.orderComment()); // DEAL_COMMENT
                }
            }
            return BSLValue.fromString("");
        }));

        // HistoryOrdersTotal()
        env.defineFunction(BSLFunction.builtIn("HistoryOrdersTotal", "int", (args, environment) -> {
            // The same count as HistoryDealsTotal.
            return BSLValue.fromInt(bridge.ordersHistoryTotal());
        }));

        // HistoryOrderGetDouble(ticket, property_id)
        env.defineFunction(BSLFunction.builtIn("HistoryOrderGetDouble", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);
            long ticket = args[0].asLong();
            int prop = (int) args[1].asLong();
            if (bridge.orderSelect((int) ticket, 1, 1)) {
                // Only volume (0) and open price (1) are handled.
                switch (prop) {
                    case 0:
                        return BSLValue.fromDouble(bridge.orderLots());
                    case 1:
                        return BSLValue.fromDouble(bridge.orderOpenPrice());
                }
            }
            return BSLValue.fromDouble(0.0);
        }));

        // HistoryOrderGetInteger(ticket, property_id)
        env.defineFunction(BSLFunction.builtIn("HistoryOrderGetInteger", "long", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromLong(0);
            long ticket = args[0].asLong();
            int prop = (int) args[1].asLong();
            if (bridge.orderSelect((int) ticket, 1, 1)) {
                // Ticket, type and magic; other ids give 0.
                switch (prop) {
                    case 0:
                        return BSLValue.fromLong(bridge.orderTicket());
                    case 2:
                        return BSLValue.fromLong(bridge.orderType());
                    case 3:
                        return BSLValue.fromLong(bridge.orderMagicNumber());
                }
            }
            return BSLValue.fromLong(0);
        }));

        // HistoryOrderGetString(ticket, property_id)
        env.defineFunction(BSLFunction.builtIn("HistoryOrderGetString", "string", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromString("");
            long ticket = args[0].asLong();
            // The property id is read but not used: a successful lookup always returns the symbol.
            if (bridge.orderSelect((int) ticket, 1, 1)) {
                return BSLValue.fromString(bridge.orderSymbol());
            }
            return BSLValue.fromString("");
        }));

        // HistoryDealSelect(ticket)
        env.defineFunction(BSLFunction.builtIn("HistoryDealSelect", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            // Selects in history by ticket, leaving that order selected for the Order* and
            // Position* getters.
            return BSLValue.fromBool(
                    bridge.orderSelect((int) args[0].asLong(), 1, 1));
        }));

        // HistoryOrderSelect(ticket)
        env.defineFunction(BSLFunction.builtIn("HistoryOrderSelect", "bool", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromBool(false);
            // The same call as HistoryDealSelect.
            return BSLValue.fromBool(
                    bridge.orderSelect((int) args[0].asLong(), 1, 1));
        }));

        // HistoryDealGetTicket(index)
        env.defineFunction(BSLFunction.builtIn("HistoryDealGetTicket", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0);
            int idx = (int) args[0].asLong();
            // Selects by position in the history pool (0, 1) and returns that ticket.
            if (bridge.orderSelect(idx, 0, 1)) {
                return BSLValue.fromLong(bridge.orderTicket());
            }
            return BSLValue.fromLong(0);
        }));

        // HistoryOrderGetTicket(index)
        env.defineFunction(BSLFunction.builtIn("HistoryOrderGetTicket", "long", (args, environment) -> {
            if (args.length < 1)
                return BSLValue.fromLong(0);
            int idx = (int) args[0].asLong();
            // The same as HistoryDealGetTicket.
            if (bridge.orderSelect(idx, 0, 1)) {
                return BSLValue.fromLong(bridge.orderTicket());
            }
            return BSLValue.fromLong(0);
        }));

        // ============================================
        // MQL5 property ID constants
        // ============================================
        env.addDefine("POSITION_VOLUME", BSLValue.fromInt(0));
        // Ids repeat across groups: POSITION_VOLUME, POSITION_TICKET and POSITION_SYMBOL are all
        // 0. Only the getter called decides which field is read, so passing an integer id to the
        // double getter returns the volume.
        env.addDefine("POSITION_PRICE_OPEN", BSLValue.fromInt(1));
        env.addDefine("POSITION_SL", BSLValue.fromInt(2));
        env.addDefine("POSITION_TP", BSLValue.fromInt(3));
        env.addDefine("POSITION_PROFIT", BSLValue.fromInt(4));
        env.addDefine("POSITION_SWAP", BSLValue.fromInt(5));
        env.addDefine("POSITION_COMMISSION", BSLValue.fromInt(6));

        env.addDefine("POSITION_TICKET", BSLValue.fromInt(0));
        env.addDefine("POSITION_TIME", BSLValue.fromInt(1));
        env.addDefine("POSITION_TYPE", BSLValue.fromInt(2));
        env.addDefine("POSITION_MAGIC", BSLValue.fromInt(3));

        env.addDefine("POSITION_SYMBOL", BSLValue.fromInt(0));
        env.addDefine("POSITION_COMMENT", BSLValue.fromInt(1));

        // The same numbering as the POSITION_ ids, because the Order* getters switch on the same
        // values.
        env.addDefine("ORDER_VOLUME_CURRENT", BSLValue.fromInt(0));
        env.addDefine("ORDER_PRICE_OPEN", BSLValue.fromInt(1));
        env.addDefine("ORDER_SL", BSLValue.fromInt(2));
        env.addDefine("ORDER_TP", BSLValue.fromInt(3));

        env.addDefine("ORDER_TICKET", BSLValue.fromInt(0));
        env.addDefine("ORDER_TIME_SETUP", BSLValue.fromInt(1));
        env.addDefine("ORDER_TYPE", BSLValue.fromInt(2));
        env.addDefine("ORDER_MAGIC", BSLValue.fromInt(3));

        env.addDefine("ORDER_SYMBOL", BSLValue.fromInt(0));
        env.addDefine("ORDER_COMMENT", BSLValue.fromInt(1));

        // These values match the HistoryDealGet* switch cases exactly; ids left out, such as 2 for
        // a double, fall to the 0 result.
        env.addDefine("DEAL_VOLUME", BSLValue.fromInt(0));
        env.addDefine("DEAL_PRICE", BSLValue.fromInt(1));
        env.addDefine("DEAL_PROFIT", BSLValue.fromInt(4));
        env.addDefine("DEAL_SWAP", BSLValue.fromInt(5));
        env.addDefine("DEAL_COMMISSION", BSLValue.fromInt(6));

        env.addDefine("DEAL_TICKET", BSLValue.fromInt(0));
        env.addDefine("DEAL_TYPE", BSLValue.fromInt(2));
        env.addDefine("DEAL_MAGIC", BSLValue.fromInt(3));
        env.addDefine("DEAL_TIME", BSLValue.fromInt(4));

        env.addDefine("DEAL_SYMBOL", BSLValue.fromInt(0));
        env.addDefine("DEAL_COMMENT", BSLValue.fromInt(1));

        // Trade action constants
        env.addDefine("TRADE_ACTION_DEAL", BSLValue.fromInt(1));
        env.addDefine("TRADE_ACTION_PENDING", BSLValue.fromInt(5));
        env.addDefine("TRADE_ACTION_SLTP", BSLValue.fromInt(6));
        env.addDefine("TRADE_ACTION_MODIFY", BSLValue.fromInt(7));
        env.addDefine("TRADE_ACTION_REMOVE", BSLValue.fromInt(8));

        // MQL5 order type constants
        env.addDefine("ORDER_TYPE_BUY", BSLValue.fromInt(0));
        // The same numbers as OP_BUY to OP_SELLSTOP. The stop-limit types 6 and 7 would take
        // OrderSend's pending route, since every type of 2 or more goes to orderSendAsync.
        env.addDefine("ORDER_TYPE_SELL", BSLValue.fromInt(1));
        env.addDefine("ORDER_TYPE_BUY_LIMIT", BSLValue.fromInt(2));
        env.addDefine("ORDER_TYPE_SELL_LIMIT", BSLValue.fromInt(3));
        env.addDefine("ORDER_TYPE_BUY_STOP", BSLValue.fromInt(4));
        env.addDefine("ORDER_TYPE_SELL_STOP", BSLValue.fromInt(5));
        env.addDefine("ORDER_TYPE_BUY_STOP_LIMIT", BSLValue.fromInt(6));
        env.addDefine("ORDER_TYPE_SELL_STOP_LIMIT", BSLValue.fromInt(7));

        // OrdersTotal() - MQL5 version
        env.defineFunction(BSLFunction.builtIn("OrdersTotal_MQL5", "int", (args, environment) -> {
            // The same count as OrdersTotal under another name.
            return BSLValue.fromInt(bridge.ordersTotal());
        }));

        // PositionClose(ticket) — alias
        env.defineFunction(BSLFunction.builtIn("PositionClose_ByTicket", "bool", (args, environment) -> {
            // The same close as PositionClose: lots 0, price 0, slippage 3.
            if (args.length < 1)
                return BSLValue.fromBool(false);
            long ticket = args[0].asLong();
            return BSLValue.fromBool(bridge.orderClose(ticket, 0, 0, 3));
        }));

        // The CTrade sends pass the same gates as OrderSend: Auto Trading, the order's direction
        // and live trading; the bridge rejects a volume of zero or less.
        // CTrade::Buy(volume, symbol, price, sl, tp, comment)
        env.defineFunction(BSLFunction.builtIn("CTrade_Buy", "bool", (args, environment) -> {
            // Real arguments start at index 1; index 0 is not read. The Auto Trading, direction
            // and live-trading gates match OrderSend's, but there is no duplicate window, magic
            // registration or chart push, and the eight-argument bridge overload is used.
            if (args.length < 2 || !autoTradingEnabled
                    || context != null && (!context.canOpenBuy() || !context.isLiveTradingAllowed()))
                return BSLValue.fromBool(false);
            double volume = args[1].asDouble();
            // An empty symbol argument falls back to the bridge's current symbol, and a missing
            // price to the current ask.
            String tradeSymbol = args.length > 2 && args[2].asString().length() > 0 ? args[2].asString()
                    : bridge.getSymbol();
            double price = args.length > 3 ? args[3].asDouble() : bridge.getAsk();
            double sl = args.length > 4 ? args[4].asDouble() : 0.0;
            double tp = args.length > 5 ? args[5].asDouble() : 0.0;
            String comment = args.length > 6 ? args[6].asString() : "CTrade";
            long ticket = bridge.orderSend(tradeSymbol, 0, volume, price, 3, sl, tp, comment);
            return BSLValue.fromBool(ticket > 0);
        }));

        // CTrade::Sell(volume, symbol, price, sl, tp, comment)
        env.defineFunction(BSLFunction.builtIn("CTrade_Sell", "bool", (args, environment) -> {
            if (args.length < 2 || !autoTradingEnabled
                    || context != null && (!context.canOpenSell() || !context.isLiveTradingAllowed()))
                return BSLValue.fromBool(false);
            double volume = args[1].asDouble();
            // Same layout as CTrade_Buy; the default price is the bid, and the type is 1.
            String tradeSymbol = args.length > 2 && args[2].asString().length() > 0 ? args[2].asString()
                    : bridge.getSymbol();
            double price = args.length > 3 ? args[3].asDouble() : bridge.getBid();
            double sl = args.length > 4 ? args[4].asDouble() : 0.0;
            double tp = args.length > 5 ? args[5].asDouble() : 0.0;
            String comment = args.length > 6 ? args[6].asString() : "CTrade";
            long ticket = bridge.orderSend(tradeSymbol, 1, volume, price, 3, sl, tp, comment);
            return BSLValue.fromBool(ticket > 0);
        }));

        // CTrade::PositionClose(symbol) or PositionClose(ticket)
        env.defineFunction(BSLFunction.builtIn("CTrade_PositionClose", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Try as ticket number first
            try {
                // A positive number closes by ticket. Otherwise, or if asLong throws, the argument
                // is treated as a symbol below.
                long ticket = args[1].asLong();
                if (ticket > 0) {
                    return BSLValue.fromBool(bridge.orderClose(ticket, 0, 0, 3));
                }
            } catch (Exception ignored) {
            }
            // Try as symbol string
            String closeSymbol = args[1].asString();
            // Closes only the first market position on that symbol; further positions on it stay
            // open.
            int total = bridge.ordersTotal();
            for (int i = 0; i < total; i++) {
                if (bridge.orderSelect(i, 0, 0)) {
                    if (bridge.orderSymbol().equals(closeSymbol) && bridge.orderType() <= 1) {
                        return BSLValue.fromBool(bridge.orderClose(bridge.orderTicket(), 0, 0, 3));
                    }
                }
            }
            return BSLValue.fromBool(false);
        }));

        // CTrade::PositionModify(ticket, sl, tp)
        env.defineFunction(BSLFunction.builtIn("CTrade_PositionModify", "bool", (args, environment) -> {
            if (args.length < 4)
                return BSLValue.fromBool(false);
            // The price passed to the bridge is 0; only stop loss and take profit change.
            long ticket = args[1].asLong();
            double sl = args[2].asDouble();
            double tp = args[3].asDouble();
            return BSLValue.fromBool(bridge.orderModify(ticket, 0, sl, tp));
        }));

        // CTrade::SetExpertMagicNumber(magic) — no-op
        env.defineFunction(BSLFunction.builtIn("CTrade_SetExpertMagicNumber", "void", (args, environment) -> {
            // Magic number, deviation and filling settings are accepted and dropped; later CTrade
            // sends still use slippage 3 and magic 0.
            return BSLValue.voidValue();
        }));

        // CTrade::SetDeviationInPoints(points) — no-op
        env.defineFunction(BSLFunction.builtIn("CTrade_SetDeviationInPoints", "void", (args, environment) -> {
            return BSLValue.voidValue();
        }));

        // CTrade::SetTypeFilling(filling)
        env.defineFunction(BSLFunction.builtIn("CTrade_SetTypeFilling", "void", (args, environment) -> {
            return BSLValue.voidValue();
        }));

        // CTrade::SetTypeFillingBySymbol(symbol) — no-op
        env.defineFunction(BSLFunction.builtIn("CTrade_SetTypeFillingBySymbol", "void", (args, environment) ->
                BSLValue.voidValue()));

        // CTrade::BuyLimit(volume, price, symbol, sl, tp)
        env.defineFunction(BSLFunction.builtIn("CTrade_BuyLimit", "bool", (args, environment) -> {
            if (args.length < 3 || !autoTradingEnabled
                    || context != null && (!context.canOpenBuy() || !context.isLiveTradingAllowed()))
                return BSLValue.fromBool(false);
            double vol = args[1].asDouble();
            double price = args[2].asDouble();
            String sym = args.length > 3 ? args[3].asString() : bridge.getSymbol();
            double sl = args.length > 4 ? args[4].asDouble() : 0;
            double tp = args.length > 5 ? args[5].asDouble() : 0;
            // Sent with type 2 through the synchronous orderSend, whereas OrderSend routes the
            // same type through orderSendAsync. Argument order is (volume, price, symbol, sl, tp).
            long ticket = bridge.orderSend(sym, 2, vol, price, 3, sl, tp, "CTrade", 0);
            return BSLValue.fromBool(ticket > 0);
        }));

        // CTrade::SellLimit(volume, price, symbol, sl, tp)
        env.defineFunction(BSLFunction.builtIn("CTrade_SellLimit", "bool", (args, environment) -> {
            if (args.length < 3 || !autoTradingEnabled
                    || context != null && (!context.canOpenSell() || !context.isLiveTradingAllowed()))
                return BSLValue.fromBool(false);
            double vol = args[1].asDouble();
            double price = args[2].asDouble();
            String sym = args.length > 3 ? args[3].asString() : bridge.getSymbol();
            double sl = args.length > 4 ? args[4].asDouble() : 0;
            double tp = args.length > 5 ? args[5].asDouble() : 0;
            // Type 3 with the same layout and synchronous path as CTrade_BuyLimit.
            long ticket = bridge.orderSend(sym, 3, vol, price, 3, sl, tp, "CTrade", 0);
            return BSLValue.fromBool(ticket > 0);
        }));

        // CTrade::BuyStop(volume, price, symbol, sl, tp)
        env.defineFunction(BSLFunction.builtIn("CTrade_BuyStop", "bool", (args, environment) -> {
            if (args.length < 3 || !autoTradingEnabled
                    || context != null && (!context.canOpenBuy() || !context.isLiveTradingAllowed()))
                return BSLValue.fromBool(false);
            double vol = args[1].asDouble();
            double price = args[2].asDouble();
            String sym = args.length > 3 ? args[3].asString() : bridge.getSymbol();
            double sl = args.length > 4 ? args[4].asDouble() : 0;
            double tp = args.length > 5 ? args[5].asDouble() : 0;
            // Type 4 with the same layout and synchronous path as CTrade_BuyLimit.
            long ticket = bridge.orderSend(sym, 4, vol, price, 3, sl, tp, "CTrade", 0);
            return BSLValue.fromBool(ticket > 0);
        }));

        // CTrade::SellStop(volume, price, symbol, sl, tp)
        env.defineFunction(BSLFunction.builtIn("CTrade_SellStop", "bool", (args, environment) -> {
            if (args.length < 3 || !autoTradingEnabled
                    || context != null && (!context.canOpenSell() || !context.isLiveTradingAllowed()))
                return BSLValue.fromBool(false);
            double vol = args[1].asDouble();
            double price = args[2].asDouble();
            String sym = args.length > 3 ? args[3].asString() : bridge.getSymbol();
            double sl = args.length > 4 ? args[4].asDouble() : 0;
            double tp = args.length > 5 ? args[5].asDouble() : 0;
            // Type 5 with the same layout and synchronous path as CTrade_BuyLimit.
            long ticket = bridge.orderSend(sym, 5, vol, price, 3, sl, tp, "CTrade", 0);
            return BSLValue.fromBool(ticket > 0);
        }));

        // CTrade::OrderDelete(ticket)
        env.defineFunction(BSLFunction.builtIn("CTrade_OrderDelete", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Deletes by the ticket at index 1, with no gates.
            long ticket = args[1].asLong();
            return BSLValue.fromBool(bridge.orderDelete(ticket));
        }));

        // CTrade::OrderModify(ticket, price, sl, tp)
        env.defineFunction(BSLFunction.builtIn("CTrade_OrderModify", "bool", (args, environment) -> {
            if (args.length < 4)
                return BSLValue.fromBool(false);
            long ticket = args[1].asLong();
            double price = args[2].asDouble();
            double sl = args[3].asDouble();
            // Take profit defaults to 0 when only four arguments are given.
            return BSLValue.fromBool(bridge.orderModify(ticket, price, sl, args.length > 4 ? args[4].asDouble() : 0));
        }));

        // CTrade::ResultRetcode()
        env.defineFunction(BSLFunction.builtIn("CTrade_ResultRetcode", "int", (args, environment) -> {
            // Success is reported as 10009, any other error as its raw code.
            return BSLValue
                    .fromInt(bridge.getLastError() == 0 ? 10009 : bridge.getLastError());
        }));

        // CTrade::ResultDeal() — not tracked, returns 0
        env.defineFunction(BSLFunction.builtIn("CTrade_ResultDeal", "long", (args, environment) -> {
            // Fixed results; the last deal, order and comment are not tracked.
            return BSLValue.fromLong(0);
        }));

        // CTrade::ResultOrder()
        env.defineFunction(BSLFunction.builtIn("CTrade_ResultOrder", "long", (args, environment) -> {
            return BSLValue.fromLong(0);
        }));

        // CTrade::ResultComment()
        env.defineFunction(BSLFunction.builtIn("CTrade_ResultComment", "string", (args, environment) -> {
            return BSLValue.fromString("");
        }));

        // ============================================
        // MQL5 CPositionInfo class functions
        // ============================================

        // CPositionInfo::Select(symbol)
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Select", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // The same scan as PositionSelect, but the symbol is at index 1; on a miss the last
            // order examined stays selected.
            String posSymbol = args[1].asString();
            int total = bridge.ordersTotal();
            for (int i = 0; i < total; i++) {
                if (bridge.orderSelect(i, 0, 0)) {
                    if (bridge.orderSymbol().equals(posSymbol) && bridge.orderType() <= 1) {
                        return BSLValue.fromBool(true);
                    }
                }
            }
            return BSLValue.fromBool(false);
        }));

        // CPositionInfo::SelectByTicket(ticket)
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_SelectByTicket", "bool", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromBool(false);
            // Selects by ticket in open trades; the ticket is narrowed to int.
            int ticket = (int) args[1].asLong();
            return BSLValue.fromBool(bridge.orderSelect(ticket, 1, 0));
        }));

        // CPositionInfo::Profit()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Profit", "double", (args, environment) -> {
            // These getters read the currently selected order on the shared bridge, as the Order*
            // functions do.
            return BSLValue.fromDouble(bridge.orderProfit());
        }));

        // CPositionInfo::Volume()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Volume", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderLots());
        }));

        // CPositionInfo::PriceOpen()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_PriceOpen", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderOpenPrice());
        }));

        // CPositionInfo::PriceCurrent() — current market price for this position
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_PriceCurrent", "double", (args, environment) -> {
            // Return current bid for buy positions, ask for sell positions
            return BSLValue
                    .fromDouble(bridge.orderType() == 0 ? bridge.getBid() : bridge.getAsk());
        }));

        // CPositionInfo::StopLoss()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_StopLoss", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderStopLoss());
        }));

        // CPositionInfo::TakeProfit()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_TakeProfit", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderTakeProfit());
        }));

        // CPositionInfo::Symbol()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Symbol", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.orderSymbol());
        }));

        // CPositionInfo::Magic()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Magic", "long", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderMagicNumber());
        }));

        // CPositionInfo::Ticket()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Ticket", "long", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderTicket());
        }));

        // CPositionInfo::PositionType()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_PositionType", "int", (args, environment) -> {
            return BSLValue.fromInt(bridge.orderType());
        }));

        // CPositionInfo::Comment()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Comment", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.orderComment());
        }));

        // CPositionInfo::Commission()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Commission", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderCommission());
        }));

        // CPositionInfo::Swap()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Swap", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderSwap());
        }));

        // CPositionInfo::Time()
        env.defineFunction(BSLFunction.builtIn("CPositionInfo_Time", "datetime", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderOpenTime());
        }));

        // ============================================
        // MQL5 CSymbolInfo class functions
        // ============================================

        // CSymbolInfo::Name()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Name", "string", (args, environment) -> {
            // Returns the bridge's current symbol, which during OnTick is this robot's symbol.
            return BSLValue.fromString(bridge.getSymbol());
        }));

        // CSymbolInfo::Bid()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Bid", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getBid());
        }));

        // CSymbolInfo::Ask()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Ask", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getAsk());
        }));

        // CSymbolInfo::Point()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Point", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getPoint());
        }));

        // CSymbolInfo::Digits()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Digits", "int", (args, environment) -> {
            return BSLValue.fromInt(bridge.getDigits());
        }));

        // CSymbolInfo::Spread()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Spread", "int", (args, environment) -> {
            // A fixed 15, unlike MarketInfo's spread, which is computed from prices.
            return BSLValue.fromInt(15);
        }));

        // CSymbolInfo::LotsMin()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_LotsMin", "double", (args, environment) -> {
            // Lot limits are fixed values that match MarketInfo's.
            return BSLValue.fromDouble(0.01);
        }));

        // CSymbolInfo::LotsMax()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_LotsMax", "double", (args, environment) -> {
            return BSLValue.fromDouble(100.0);
        }));

        // CSymbolInfo::LotsStep()
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_LotsStep", "double", (args, environment) -> {
            return BSLValue.fromDouble(0.01);
        }));

        // CSymbolInfo::NormalizePrice(price)
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_NormalizePrice", "double", (args, environment) -> {
            if (args.length < 2)
                return BSLValue.fromDouble(0.0);
            // Rounds to the bridge's digit count: 5 digits turn 1.234567 into 1.23457. The price
            // is at index 1.
            double price = args[1].asDouble();
            double digits = Math.pow(10, bridge.getDigits());
            return BSLValue.fromDouble(Math.round(price * digits) / digits);
        }));

        // CSymbolInfo::Select(symbol) — no-op, always succeeds
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Select", "bool", (args, environment) -> {
            // Fixed true results; nothing is selected or refreshed.
            return BSLValue.fromBool(true);
        }));

        // CSymbolInfo::Refresh() — no-op, always succeeds
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_Refresh", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));

        // CSymbolInfo::RefreshRates() — alias for Refresh
        env.defineFunction(BSLFunction.builtIn("CSymbolInfo_RefreshRates", "bool", (args, environment) -> {
            return BSLValue.fromBool(true);
        }));

        // ============================================
        // MQL5 CAccountInfo class functions
        // ============================================

        // CAccountInfo::Balance()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Balance", "double", (args, environment) -> {
            // No zero fallback to the cache here, unlike AccountBalance and the other Account*
            // functions.
            return BSLValue.fromDouble(bridge.getAccountBalance());
        }));

        // CAccountInfo::Equity()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Equity", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getAccountEquity());
        }));

        // CAccountInfo::FreeMargin()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_FreeMargin", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getAccountFreeMargin());
        }));

        // CAccountInfo::Profit()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Profit", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getAccountProfit());
        }));

        // CAccountInfo::Margin()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Margin", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.getAccountMargin());
        }));

        // CAccountInfo::Leverage()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Leverage", "long", (args, environment) -> {
            return BSLValue.fromLong(bridge.getAccountLeverage());
        }));

        // CAccountInfo::Currency()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Currency", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.getAccountCurrency());
        }));

        // CAccountInfo::Login()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Login", "long", (args, environment) -> {
            return BSLValue.fromLong(bridge.getAccountNumber());
        }));

        // CAccountInfo::Server()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_Server", "string", (args, environment) -> {
            return BSLValue.fromString("BSTrader-Live");
        }));

        // CAccountInfo::TradeAllowed()
        env.defineFunction(BSLFunction.builtIn("CAccountInfo_TradeAllowed", "bool", (args, environment) -> {
            // Only the Auto Trading flag counts, without the context's live-trading check that
            // IsTradeAllowed adds.
            return BSLValue.fromBool(autoTradingEnabled);
        }));

        // ============================================
        // MQL5 COrderInfo class functions
        // ============================================

        // COrderInfo::Select(ticket) — selects an order by ticket
        env.defineFunction(BSLFunction.builtIn("COrderInfo_Select", "bool", (args, environment) -> {
            // Selects by ticket in open trades, so pending and market orders both qualify.
            if (args.length < 2)
                return BSLValue.fromBool(false);
            int ticket = (int) args[1].asLong();
            return BSLValue.fromBool(bridge.orderSelect(ticket, 1, 0));
        }));

        // COrderInfo::Ticket()
        env.defineFunction(BSLFunction.builtIn("COrderInfo_Ticket", "long", (args, environment) -> {
            // Reads the current selection, like the CPositionInfo getters.
            return BSLValue.fromLong(bridge.orderTicket());
        }));

        // COrderInfo::Price() — the price at which this order was placed
        env.defineFunction(BSLFunction.builtIn("COrderInfo_Price", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderOpenPrice());
        }));

        // COrderInfo::Volume()
        env.defineFunction(BSLFunction.builtIn("COrderInfo_Volume", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderLots());
        }));

        // COrderInfo::Symbol()
        env.defineFunction(BSLFunction.builtIn("COrderInfo_Symbol", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.orderSymbol());
        }));

        // COrderInfo::Magic()
        env.defineFunction(BSLFunction.builtIn("COrderInfo_Magic", "long", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderMagicNumber());
        }));

        // COrderInfo::StopLoss()
        env.defineFunction(BSLFunction.builtIn("COrderInfo_StopLoss", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderStopLoss());
        }));

        // COrderInfo::TakeProfit()
        env.defineFunction(BSLFunction.builtIn("COrderInfo_TakeProfit", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderTakeProfit());
        }));

        // ============================================
        // MQL5 CDealInfo class functions
        // ============================================
        // CDealInfo::Select(ticket) — selects a history deal by ticket
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Select", "bool", (args, environment) -> {
            // Selects by ticket in the history pool, so the CDealInfo getters read closed orders.
            if (args.length < 2)
                return BSLValue.fromBool(false);
            int ticket = (int) args[1].asLong();
            return BSLValue.fromBool(bridge.orderSelect(ticket, 1, 1));
        }));

        // CDealInfo::Profit() — profit/loss of the selected deal
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Profit", "double", (args, environment) -> {
            // These read whatever order is selected on the bridge, which any earlier select call
            // may have changed.
            return BSLValue.fromDouble(bridge.orderProfit());
        }));

        // CDealInfo::Volume() — volume (lots) of the deal
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Volume", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderLots());
        }));

        // CDealInfo::Symbol() — symbol of the deal
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Symbol", "string", (args, environment) -> {
            return BSLValue.fromString(bridge.orderSymbol());
        }));

        // CDealInfo::Ticket() — deal ticket number
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Ticket", "long", (args, environment) -> {
            return BSLValue.fromLong(bridge.orderTicket());
        }));

        // CDealInfo::Commission() — commission for the deal
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Commission", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderCommission());
        }));

        // CDealInfo::Swap() — swap (rollover) for the deal
        env.defineFunction(BSLFunction.builtIn("CDealInfo_Swap", "double", (args, environment) -> {
            return BSLValue.fromDouble(bridge.orderSwap());
        }));

        // Register class structures
        if (!env.hasClass("CTrade"))
            env.defineClass(new BSLClass("CTrade", null, false));
        // Each class is skipped if the environment already has one of that name; the script's own
        // classes are defined later, when attachRobot executes the program.
        if (!env.hasClass("CPositionInfo"))
            env.defineClass(new BSLClass("CPositionInfo", null, false));
        if (!env.hasClass("CSymbolInfo"))
            env.defineClass(new BSLClass("CSymbolInfo", null, false));
        if (!env.hasClass("CAccountInfo"))
            env.defineClass(new BSLClass("CAccountInfo", null, false));
        if (!env.hasClass("COrderInfo"))
            env.defineClass(new BSLClass("COrderInfo", null, false));
        if (!env.hasClass("CDealInfo"))
            env.defineClass(new BSLClass("CDealInfo", null, false));

        // The count covers every function the environment holds at this point, not only those
        // added by this method.
        System.out.println("✅ Registered " + env.getAllFunctions().size() + " robot built-in functions");
    }


    // True if the file resolves to a location within the given folder
    private static boolean isInsideFolder(File base, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing, and
            // Path.startsWith compares whole name elements, so "Indicators2" is not treated as
            // inside "Indicators". An IOException counts as outside.
            return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }


    private void updateRobotEnvironmentPrices(RobotInstance instance) {
        // Executor-based robots get no refresh; they see prices only through their context.
        if (!instance.useInterpreter || instance.interpreter == null) return;

        BSLEnvironment env = instance.interpreter.getEnvironment();
        BSLTradingBridge bridge = BSLTradingBridge.getInstance();

        // Update Bid/Ask
        double bid = bridge.getBid(instance.symbol);
        double ask = bridge.getAsk(instance.symbol);
        
        // When no positive bid is available, the old Ask and Bid stay. When there is one, the ask
        // is written even if it is 0.
        if (bid > 0) {
            env.setVariable("Ask", BSLValue.fromDouble(ask));
            env.setVariable("Bid", BSLValue.fromDouble(bid));
        }

        // Under the same lock as OnTick, so another robot's OnTick never sees this symbol.
        synchronized (bridge) {
            // Point and Digits read the bridge's current symbol, so setting the symbol and reading
            // them must happen under the lock.
            bridge.setCurrentSymbol(instance.symbol);

            // Update Point dan Digits
            env.setVariable("Point",  BSLValue.fromDouble(bridge.getPoint()));
            env.setVariable("Digits", BSLValue.fromInt(bridge.getDigits()));
        }
    }

    
    // ═══════════════════════════════════════════════════════
    // BROKER PERMISSION HANDLING
    // ═══════════════════════════════════════════════════════
    
    private void logToFile(String msg) {
        // Opens, appends one timestamped line and closes on every call; failures are ignored, so a
        // missing or read-only home folder only loses log lines.
        try {
            String home = System.getProperty("user.home");
            java.io.File f = new java.io.File(home, "zalronix_robot_debug.log");
            // FileWriter is opened in append mode, so the file grows across sessions and is never
            // rotated here.
            try (java.io.FileWriter fw = new java.io.FileWriter(f, true);
                 java.io.PrintWriter pw = new java.io.PrintWriter(fw)) {
                pw.println("[" + java.time.LocalDateTime.now().toString() + "] " + msg);
            }
        } catch (Exception ignored) {}
    }


    /**
     * Called when broker sends updated trading permissions.
     * Handles EA allowed/blocked state changes from server.
     */
    public void onTradingPermissionsUpdate(boolean isEAAllowed) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔐 BSLEngine: TRADING PERMISSIONS UPDATE — EA " + (isEAAllowed ? "ENABLED" : "DISABLED"));
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // A disable turns Auto Trading off and marks RUNNING and PAUSED robots STOPPED. Their poll
        // tasks stay scheduled and they stay in activeRobots, and startAutoTrading resumes only
        // PAUSED robots, so these stay idle until detached and attached again.
        if (!isEAAllowed) {
            // EA DISABLED - Stop autoTrading and running robots
            autoTradingEnabled = false;
            int stopped = 0;
            // INITIALIZING and ERROR robots are not changed; open trades are left alone.
            for (RobotInstance robot : activeRobots.values()) {
                if (robot.state == RobotState.RUNNING || robot.state == RobotState.PAUSED) {
                    robot.state = RobotState.STOPPED;
                    stopped++;
                    System.out.println("   🛑 Stopped: " + robot.robotName + " on " + robot.symbol);
                }
            }
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("⛔ EA DISABLED BY BROKER — " + stopped + " robot(s) stopped");
            System.out.println("   AutoTrading: DISABLED");
            System.out.println("   Existing trades remain OPEN (not affected)");
            System.out.println("═══════════════════════════════════════════════════════════════");
        } else {
            // EA ENABLED - Can start robots
            System.out.println("✅ EA ENABLED BY BROKER — Trader can now start robots manually");
            // Don't auto-start, let trader control
        }
    }

    
    /**
     * Show dialog when trader tries to start EA but broker has disabled it
     */
    public static void showPermissionDeniedDialog(String title, String reason) {
        // Creating and showing a Stage must happen on the JavaFX thread, which is why
        // startAutoTrading queues this with Platform.runLater. showAndWait blocks that thread's
        // caller until the dialog closes.
        try {
            // Create dialog
            javafx.stage.Stage dialog = new javafx.stage.Stage();
            dialog.initStyle(javafx.stage.StageStyle.UNDECORATED);
            dialog.setAlwaysOnTop(true);
            
            // Build dialog content
            javafx.scene.layout.VBox root = new javafx.scene.layout.VBox();
            root.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #999999; -fx-border-width: 1;");
            root.setPrefWidth(420);
            
            // Title bar
            javafx.scene.layout.HBox titleBar = new javafx.scene.layout.HBox();
            titleBar.setStyle("-fx-background-color: #1a3a5c; -fx-padding: 8 12;");
            titleBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            javafx.scene.control.Label titleLbl = new javafx.scene.control.Label("⚠ " + title);
            titleLbl.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
            javafx.scene.layout.HBox.setHgrow(titleLbl, javafx.scene.layout.Priority.ALWAYS);
            javafx.scene.control.Button closeBtn = new javafx.scene.control.Button("✕");
            closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand;");
            closeBtn.setOnAction(e -> dialog.close());
            titleBar.getChildren().addAll(titleLbl, closeBtn);
            
            // Message
            javafx.scene.control.Label msgLbl = new javafx.scene.control.Label(reason);
            msgLbl.setStyle("-fx-font-size: 13px; -fx-text-fill: #333333; -fx-padding: 20 20 10 20;");
            msgLbl.setWrapText(true);
            
            // OK button
            javafx.scene.control.Button okBtn = new javafx.scene.control.Button("OK");
            okBtn.setStyle("-fx-background-color: #1a3a5c; -fx-text-fill: white; -fx-font-size: 13px; " +
                    "-fx-padding: 6 30; -fx-cursor: hand; -fx-background-radius: 3;");
            okBtn.setOnAction(e -> dialog.close());
            javafx.scene.layout.HBox btnBar = new javafx.scene.layout.HBox(okBtn);
            btnBar.setAlignment(javafx.geometry.Pos.CENTER);
            btnBar.setStyle("-fx-padding: 10 0 15 0;");
            
            root.getChildren().addAll(titleBar, msgLbl, btnBar);
            
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            dialog.setScene(scene);
            
            // Make draggable
            double[] offset = new double[2];
            // The press stores the pointer's offset within the scene, and dragging places the
            // window at the screen position minus that offset, so the title bar stays under the
            // pointer.
            titleBar.setOnMousePressed(e -> { offset[0] = e.getSceneX(); offset[1] = e.getSceneY(); });
            titleBar.setOnMouseDragged(e -> {
                dialog.setX(e.getScreenX() - offset[0]);
                dialog.setY(e.getScreenY() - offset[1]);
            });
            
            // Show and wait until closed
            dialog.showAndWait();
            
        } catch (Exception e) {
            System.err.println("❌ Error showing permission dialog: " + e.getMessage());
        }
    }

    
    /**
     * Shutdown engine
     */
    public void shutdown() {
        System.out.println("🛑 Shutting down BSL Engine...");
        
        // Detach semua robot
        for (String robotId : new ArrayList<>(activeRobots.keySet())) {
            // The keys are copied first because detachRobot removes each robot from the map; every
            // robot gets OnDeinit and its DETACHED event.
            detachRobot(robotId);
        }
        
        // Shutdown scheduler
        tickScheduler.shutdown();
        
        // Set after the scheduler was told to stop. The engine is a singleton and its scheduler is
        // not recreated, so this instance cannot schedule new robots afterwards.
        autoTradingEnabled = false;
        
        System.out.println("✅ BSL Engine shutdown complete");
    }

    
    /**
     * SHUTDOWN WITHOUT DEINIT CALL
     * Just stops tick loops without calling OnDeinit() eventHandler
     */
    public void shutdownWithoutDeinit() {
        System.out.println("🛑 BSLEngine safe shutdown (no OnDeinit)...");
        
        // Stop robots tanpa call OnDeinit
        for (RobotInstance robot : new ArrayList<>(activeRobots.values())) {
            // Each robot is stopped on its own, so one failure does not keep the others running.
            // No OnDeinit, DETACHED event, pending-order cleanup or chart cleanup happens on this
            // path.
            try {
                robot.state = RobotState.STOPPED;
                
                // Cancel schedulers
                if (robot.tickFuture != null) {
                    robot.tickFuture.cancel(false);
                    robot.tickFuture = null;
                }
                if (robot.timerFuture != null) {
                    robot.timerFuture.cancel(false);
                    robot.timerFuture = null;
                }
                
                System.out.println("   ✅ Robot stopped (no deinit): " + robot.robotName + " on " + robot.symbol);
            } catch (Exception e) {
                System.err.println("   ⚠️ Error stopping robot " + robot.robotName + ": " + e.getMessage());
            }
        }
        
        // Clear activeRobots tanpa deinit
        activeRobots.clear();
        
        // Shutdown global tickScheduler tanpa await
        try { tickScheduler.shutdownNow(); } catch (Exception ignored) {}
        
        // shutdownNow just before interrupted any running OnTick or OnTimer; the flag goes off
        // last, as in shutdown.
        autoTradingEnabled = false;
        
        System.out.println("✅ BSLEngine safe shutdown complete — trades remain open on server");
    }

    
    /**
     * Start autoTrading:
     * Check broker permission first
     */
    public void startAutoTrading() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🤖 BSLEngine: STARTING AUTO TRADING");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // ✅ CHECK BROKER PERMISSION via TradingIntegrationManager
        try {
            com.zalronix.chart.integration.TradingIntegrationManager mgr = 
                com.zalronix.chart.integration.TradingIntegrationManager.getInstance();
            // A failed check falls through to enabling Auto Trading. A refusal shows the dialog on
            // the JavaFX thread and returns with the flag unchanged.
            if (!mgr.isEAAllowed()) {
                System.out.println("⛔ EA BLOCKED — broker has disabled Expert Advisors");
                javafx.application.Platform.runLater(() ->
                    showPermissionDeniedDialog("Expert Advisors Disabled",
                        "Your broker has disabled Expert Advisors (Robots) for your account.\n\n" +
                        "Please contact your broker for more information."));
                return;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not check EA permission: " + e.getMessage());
            // Allow to continue anyway
        }
        
        // Start account data refresh
        com.zalronix.bsl.runtime.BSLTradingBridge bridge =
            com.zalronix.bsl.runtime.BSLTradingBridge.getInstance();
        // Immediate refresh first
        bridge.refreshAccountDataFromFXThread();
        // Then start periodic refresh
        bridge.startAccountDataRefresh();
        
        // Set after the account refresh has started, so the first OnTick that passes the gate can
        // already read account data. Setting the flag is what lets existing RUNNING robots receive
        // ticks again.
        autoTradingEnabled = true;
        
        // Resume paused robots
        for (RobotInstance robot : activeRobots.values()) {
            // Only PAUSED robots move to RUNNING; STOPPED ones, from ExpertRemove or a broker
            // disable, stay idle.
            if (robot.state == RobotState.PAUSED) {
                robot.state = RobotState.RUNNING;
                System.out.println("   ▶️ Resumed: " + robot.robotName + " on " + robot.symbol);
            } else if (robot.state == RobotState.RUNNING) {
                System.out.println("   ✅ Already running: " + robot.robotName + " on " + robot.symbol);
            }
        }
        
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("✅ AutoTrading ENABLED - " + getRunningRobotsCount() + " robot(s) active");
        System.out.println("═══════════════════════════════════════════════════════════════");
    }

    
    /**
     * Stop autoTrading:
     * Pause semua robots
     */
    public void stopAutoTrading() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🤖 BSLEngine: STOPPING AUTO TRADING");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // Turned off before robots are paused, so polls running right now return at the flag
        // check. An OnTick already in progress is not interrupted, and open trades remain.
        autoTradingEnabled = false;
        
        // Pause all running robots
        for (RobotInstance robot : activeRobots.values()) {
            // Only RUNNING robots become PAUSED, so startAutoTrading can tell these apart from
            // STOPPED robots and resume just them.
            if (robot.state == RobotState.RUNNING) {
                robot.state = RobotState.PAUSED;
                System.out.println("   ⏸️ Paused: " + robot.robotName + " on " + robot.symbol);
            }
        }
        
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🛑 AutoTrading DISABLED - All robots paused");
        System.out.println("   Note: Existing trades remain OPEN");
        System.out.println("═══════════════════════════════════════════════════════════════");
    }

    
    /**
     * check apakah autoTrading enabled
     * @return true jika autoTrading aktif
     */
    public boolean isAutoTradingEnabled() {
        // The volatile flag read by every tick, timer and trading built-in.
        return autoTradingEnabled;
    }

    
    /**
     * Get jumlah robots yang running
     * @return jumlah robots dengan state RUNNING
     */
    public int getRunningRobotsCount() {
        // Counts only RUNNING robots; paused robots and STOPPED robots still in the map are
        // excluded.
        int count = 0;
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.state == RobotState.RUNNING) {
                count++;
            }
        }
        return count;
    }

    
    /**
     * get total jumlah attached robots
     * @return total robots dilampirkan
     */
    public int getTotalRobotsCount() {
        // Includes PAUSED and STOPPED robots still in activeRobots, so it can exceed
        // getRunningRobotsCount.
        return activeRobots.size();
    }
}
