package com.zalronix.bsl.runtime;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.indicator.IndicatorContext;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.service.JournalService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Движок, запускающий торговых роботов BSL.
 */
public class BSLEngine {
    
    private static BSLEngine instance;
    
    public static BSLEngine getInstance() {
        // Lazy creation is not synchronized. Two threads calling this for the first time could
        // each build an engine, each with its own scheduler.
        if (instance == null) {
            instance = new BSLEngine();
        }
        return instance;
    }
    
    // ConcurrentHashMap: робот может отсоединиться (detach), пока другой поток читает
    private Map<String, RobotInstance> activeRobots = new ConcurrentHashMap<>();
    
    private ScheduledExecutorService tickScheduler;
    
    /**
     * This is a plain ArrayList. Adding listeners while notifyListeners iterates it from a
     * scheduler thread is not guarded here.
     */
    private List<RobotEventListener> listeners = new ArrayList<>();
    
    // Время последней отправки ордера по символу (для ограничения частоты ордеров)
    private final ConcurrentHashMap<String, Long> lastOrderSendTime = new ConcurrentHashMap<>();
    /**
     * This is the minimum gap in milliseconds between orders for one symbol, stored per symbol in
     * lastOrderSendTime.
     */
    private static final long ORDER_SEND_MIN_INTERVAL_MS = 1000; // минимум 1 сек между ордерами
    
    // Флаг торговых операций
    private volatile boolean autoTradingEnabled = false;
    
    // Кешированные данные аккаунта
    private volatile double cachedBalance = 0;
    private volatile double cachedEquity = 0;
    private volatile double cachedFreeMargin = 0;
    private volatile double cachedMargin = 0;
    private volatile double cachedProfit = 0;
    
    public void updateAccountData(double balance, double equity, double freeMargin, double margin, double profit) {
        this.cachedBalance = balance;
        this.cachedEquity = equity;
        this.cachedFreeMargin = freeMargin;
        this.cachedMargin = margin;
        this.cachedProfit = profit;
    }
    
    public double getCachedBalance() { return cachedBalance; }
    public double getCachedEquity() { return cachedEquity; }
    public double getCachedFreeMargin() { return cachedFreeMargin; }
    public double getCachedMargin() { return cachedMargin; }
    public double getCachedProfit() { return cachedProfit; }
    
    /**
     * Информация об установленном роботе
     */
    public static class RobotInstance {
        public String id;                          // Уникальный ID
        public String robotName;                   // Имя робота
        public String symbol;                      // Текущий символ
        public String timeframe;                   // Рабочий таймфрейм (напр. "H1", "M15") или null=любой
        public File sourceFile;                    // Исходный .bsl файл
        public BSLContext context;                 // Контекст выполнения (упрощённый, для инпутов)
        public BSLExecutor executor;               // Исполнитель (запасной)
        public BSLInterpreter interpreter;         // Полный интерпретатор
        public boolean useInterpreter = false;     // Какой парсер использовать
        public RobotSettings settings;             // Настройки
        public RobotState state = RobotState.STOPPED; // Состояние
        public long startTime;                     // Время запуска
        public int tickCount = 0;                  // Счётчик тиков
        public String lastError;                   // Последняя ошибка
        public BSLRobotIndicatorCalculator indicatorCalc = new BSLRobotIndicatorCalculator();  // Индикаторы для роботов
        public int totalOrders = 0;                // Количество ордеров
        public double totalProfit = 0.0;           // Общая прибыль
        /**
         * This holds the last processed bid. It starts at 0.0, which no valid bid equals.
         */
        public double lastProcessedBid = 0.0;      // Последний обработанный bid (предотвращение повторной обработки одного тика)
        
        // Сохранённые пользовательские настройки
        public Map<String, Object> savedUserInputs = null;
        
        // Флаг: нужно повторно применить пользовательские inputs
        public volatile boolean inputsDirty = false;
        
        // Scheduled futures для корректной отмены при detach
        public transient ScheduledFuture<?> tickFuture;
        public transient ScheduledFuture<?> timerFuture;
        
        // Привязка робота к конкретному графику
        public transient Object chartController;
        
        // Инкрементальный расчёт индикаторов
        public int indicatorCounted = 0;  // Bar count при последнем расчёте
        
        // Контекст индикаторов для робота
        public IndicatorContext indicatorContext = null;
    }
    
    /**
     * Состояние робота
     */
    public enum RobotState {
        STOPPED,    // Остановлен
        INITIALIZING, // Инициализация
        RUNNING,    // Работает
        PAUSED,     // Пауза
        ERROR       // Ошибка
    }
    
    /**
     * Настройки робота
     */
    public static class RobotSettings {
        public boolean allowLiveTrading = true;     // Разрешить реальную торговлю
        public boolean allowDllImports = false;     // Разрешить DLL (для совместимости)
        public boolean enableAlerts = true;         // Включить алерты
        public String positionMode = "Long & Short"; // Режим позиций
        public Map<String, Object> inputs = new LinkedHashMap<>();  // Входные параметры
    }
    
    /**
     * Слушатель событий робота
     */
    public interface RobotEventListener {
        void onRobotEvent(RobotInstance robot, String event);
    }
    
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
        return attachRobot(sourceFile, symbol, null, settings);
    }
    
    /**
     * Установить робота на график с таймфреймом
     * @param timeframe Таймфрейм для работы (напр. "H1", "M15"), null=любой
     * @return ID установленного робота или null при ошибке
     */
    public String attachRobot(File sourceFile, String symbol, String timeframe, RobotSettings settings) {
        // The ID is the first 8 hex characters of a random UUID. It is used as the activeRobots
        // key, and the code does not check it for collisions.
        String robotId = UUID.randomUUID().toString().substring(0, 8);
        
        try {
            // Логируем, что именно передаём в context
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("🤖 ATTACHING ROBOT: " + sourceFile.getName());
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Timeframe: " + (timeframe != null ? timeframe : "ANY"));
            System.out.println("   Allow Trading: " + settings.allowLiveTrading);
            System.out.println("   Position Mode: " + settings.positionMode);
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
            // Only the first ".bsl" or ".bse" text is removed by these replaces, wherever it
            // appears in the name. A file with neither extension keeps its full name.
            instance.robotName = sourceFile.getName().replace(".bsl", "").replace(".bse", "");
            instance.symbol = symbol;
            instance.timeframe = timeframe;
            instance.sourceFile = sourceFile;
            instance.settings = settings;
            instance.state = RobotState.INITIALIZING;
            instance.startTime = System.currentTimeMillis();
            
            // Чтение файла с определением UTF-16 по BOM
            String sourceCode;
            try {
                byte[] bytes = Files.readAllBytes(sourceFile.toPath());
                String decoded;
                // UTF-16 LE BOM: 0xFF 0xFE
                if (bytes.length >= 2 && bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE) {
                    decoded = new String(bytes, StandardCharsets.UTF_16);
                    System.out.println("📄 File encoding: UTF-16 (auto-detected)");
                // UTF-16 BE BOM: 0xFE 0xFF
                } else if (bytes.length >= 2 && bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF) {
                    decoded = new String(bytes, StandardCharsets.UTF_16);
                    System.out.println("📄 File encoding: UTF-16 (auto-detected)");
                } else {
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
            instance.context.setInputs(settings.inputs);
            
            // Пробуем полный интерпретатор, при ошибке — BSLExecutor
            boolean usedInterpreter = false;
            try {
                System.out.println("📍 Parsing BSL code with full parser...");
                BSLLexer lexer = new BSLLexer(sourceCode);
                List tokens = lexer.tokenize();
                BSLParser parser = new BSLParser(tokens, instance.robotName);
                BSLASTNodes.ProgramNode program = parser.parse();
                
                BSLEnvironment env = new BSLEnvironment();
                
                // Подключаем торговый контекст
                BSLTradingBridge tradingBridge = BSLTradingBridge.getInstance();
                tradingBridge.setCurrentSymbol(symbol);
                env.setTradingContext(tradingBridge);
                
                // Регистрируем торговые функции через централизованный метод
                registerRobotBuiltInFunctions(env, tradingBridge, instance.context, instance);
                
                instance.interpreter = new BSLInterpreter(env);
                // Выполняем AST, чтобы зарегистрировать функции ДО вызова OnInit
                instance.interpreter.execute(program);
                
                // Сохраняем пользовательские inputs из настроек
                if (settings.inputs != null && !settings.inputs.isEmpty()) {
                    System.out.println("📌 Applying " + settings.inputs.size() + " user input parameter(s):");
                    instance.savedUserInputs = new LinkedHashMap<>(settings.inputs);
                }
                
                // Если inputs пустые — загружаем сохранённые с диска
                if ((instance.savedUserInputs == null || instance.savedUserInputs.isEmpty())) {
                    Map<String, Object> saved = loadRobotInputsFromDisk(instance.robotName, symbol);
                    if (saved != null && !saved.isEmpty()) {
                        instance.savedUserInputs = new LinkedHashMap<>(saved);
                        System.out.println("📂 Restored " + saved.size() + " saved inputs from disk");
                    }
                }
                
                instance.useInterpreter = true;
                usedInterpreter = true;
                
                // Inputs применяются и здесь, и повторно после OnInit()
                if (instance.savedUserInputs != null && !instance.savedUserInputs.isEmpty()) {
                    instance.inputsDirty = true;
                    applyUserInputs(instance);
                }
                
                System.out.println("✅ BSLInterpreter ready - full language support with ALL trading functions");
            } catch (Exception interpEx) {
                System.out.println("⚠️ BSLInterpreter failed (" + interpEx.getMessage() + "), falling back to BSLExecutor");
                interpEx.printStackTrace();
                // usedInterpreter remains false → fallback to BSLExecutor
            }
            
            // The executor is built only when the interpreter path threw. A parse error in the
            // executor itself falls to the outer catch and the attach returns null.
            if (!usedInterpreter) {
                instance.executor = new BSLExecutor(instance.context);
                instance.executor.parse(sourceCode);
            }
            
            // Вызываем OnInit(): при ненулевом результате робот не запускается
            System.out.println("📍 Calling OnInit()...");
            // Only BSLExecutor returns an OnInit code. In interpreter mode initResult stays 0, so
            // the robot always starts unless attachRobot throws. An exception thrown by OnInit is
            // also treated as success.
            int initResult = 0; // по умолчанию успех (нет OnInit или вернул 0)
            try {
                if (instance.useInterpreter) {
                    instance.interpreter.callOnInit();
                    // interpreter пока не возвращает значение — считаем успехом
                } else {
                    initResult = instance.executor.callOnInit();
                }
            } catch (Exception initEx) {
                System.out.println("⚠️ OnInit error (non-fatal): " + initEx.getMessage());
            }
            
            // Проверяем результат инициализации
            if (initResult != 0) {
                // OnInit вернул ошибку — НЕ запускаем тики
                instance.state = RobotState.ERROR;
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
            if (instance.savedUserInputs != null && !instance.savedUserInputs.isEmpty()) {
                System.out.println("📌 Re-applying user inputs after OnInit:");
                applyUserInputs(instance);
            }
            
            instance.state = RobotState.RUNNING;
            
            // Добавляем в список активных роботов
            activeRobots.put(robotId, instance);
            
            // Запускаем тики для OnTick()
            startTickProcessing(instance);
            
            // Уведомляем слушателей
            notifyListeners(instance, "ATTACHED");
            
            System.out.println("✅ Robot attached successfully. ID: " + robotId);
            JournalService.getInstance().logRobotStarted(symbol, instance.robotName);
            
            return robotId;
            
        } catch (Exception e) {
            System.err.println("❌ Failed to attach robot: " + e.getMessage());
            JournalService.getInstance().logRobotError(symbol, sourceFile.getName().replace(".bsl", ""), e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    public void detachRobot(String robotId) {
        RobotInstance instance = activeRobots.get(robotId);
        if (instance == null) {
            System.err.println("⚠️ Robot not found: " + robotId);
            return;
        }
        
        try {
            System.out.println("🛑 Detaching robot: " + instance.robotName);
            
            // Сначала вызываем OnDeinit() ДО остановки циклов
            try {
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
                // cancel(false) does not interrupt a tick that is already running. That tick may
                // finish its OnTick after this point. New runs return early because the state is
                // already STOPPED.
                instance.tickFuture.cancel(false);
                instance.tickFuture = null;
            }
            if (instance.timerFuture != null) {
                instance.timerFuture.cancel(false);
                instance.timerFuture = null;
            }
            
            // Удаляем из активных ТОЛЬКО после OnDeinit()
            activeRobots.remove(robotId);
            
            // Очищаем локальные отложенные ордера
            try {
                // This clears local pending orders on the shared bridge for every robot, not only
                // for the one being detached.
                BSLTradingBridge.getInstance().clearLocalPendingOrders();
            } catch (Exception e) {}
            
            // Очищаем объекты робота на графике
            if (instance.chartController instanceof SimpleChartController) {
                SimpleChartController sc = 
                    (SimpleChartController) instance.chartController;
                // Clearing chart objects is queued on the JavaFX thread, because the chart may
                // only be changed from that thread.
                Platform.runLater(() -> sc.clearRobotObjects());
            }
            
            // Уведомляем слушателей
            notifyListeners(instance, "DETACHED");
            
            System.out.println("✅ Robot detached: " + instance.robotName);
            JournalService.getInstance().logRobotStopped(instance.symbol, instance.robotName, "Manual removal");
            
        } catch (Exception e) {
            System.err.println("❌ Error detaching robot: " + e.getMessage());
        }
    }
    
    /**
     * Установить свечные данные для робота
     * @param robotId ID робота
     * @param candles Список свечей для расчета индикаторов
     */
    public void setCandleData(String robotId, List<OhlcData> candles) {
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
        for (RobotInstance robot : activeRobots.values()) {
            // This throws if a robot in the map has a null symbol. The exception leaves the loop,
            // and the remaining robots get no data.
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
        // When timeframe is null, only robots whose own timeframe is null receive the candles.
        setCandleDataForSymbol(symbol, null, candles);
    }
    
    /**
     * запуск тик-обработки
     */
    private void startTickProcessing(RobotInstance instance) {
        // Опрос кеша цен каждые 250 мс
        instance.tickFuture = tickScheduler.scheduleAtFixedRate(() -> {
            // This check repeats the guard at the top of processTick. It stops a paused, stopped
            // or disabled robot from reading the price cache or moving lastProcessedBid. Otherwise
            // the first real tick after resuming would be skipped as unchanged.
            if (!autoTradingEnabled || instance.state != RobotState.RUNNING) {
                return;
            }
            try {
                // Получаем текущую цену
                TradingIntegrationManager.PriceTick tick = 
                    TradingIntegrationManager.getInstance()
                        .getLastTickFromCache(instance.symbol);
                
                // The check !(bid > 0) also rejects NaN, since every comparison with NaN is false.
                // Zero and negative bids are dropped the same way, so the robot never sees an
                // empty quote.
                if (tick == null || !(tick.bid > 0)) {
                    return;
                }
                
                // Обрабатываем только если цена ИЗМЕНИЛАСЬ
                double epsilon = 0.0000001; // минимальное изменение для детекции нового тика
                // A tick counts as new only when the bid moves by at least 1e-7 from the last
                // processed bid. A repeated quote with an unchanged bid is skipped even if ask,
                // high or low changed. The first tick always passes, because lastProcessedBid
                // starts at 0.0 and line 461 rejects a bid that is not above zero.
                if (Math.abs(tick.bid - instance.lastProcessedBid) < epsilon) {
                    return; // цена не изменилась — пропускаем
                }
                // The bid is recorded before OnTick runs. If processTick then fails, the same
                // price is not retried on the next 250 ms poll.
                instance.lastProcessedBid = tick.bid;
                
                // Используем high/low тика если доступны, иначе bid
                double high = tick.high != null ? tick.high : tick.bid;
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
        if (!autoTradingEnabled || instance.state != RobotState.RUNNING) return;
        
        try {
            instance.tickCount++;
            
            // Периодически пишем состояние робота в лог-файл
            if (instance.tickCount == 1 || instance.tickCount % 50 == 0) {
                logToFile("🔄 Tick #" + instance.tickCount + " robot=" + instance.robotName 
                    + " state=" + instance.state + " autoTrading=" + autoTradingEnabled
                    + " inputsDirty=" + instance.inputsDirty
                    + " chartCtrl=" + (instance.chartController != null ? "SET" : "NULL"));
            }
            
            // Читаем данные аккаунта из BSLTradingBridge
            BSLTradingBridge tradingBridge = BSLTradingBridge.getInstance();
            double bBal = tradingBridge.getAccountBalance();
            double bEq = tradingBridge.getAccountEquity();
            double bFm = tradingBridge.getAccountFreeMargin();
            double bMgn = tradingBridge.getAccountMargin();
            double bPro = tradingBridge.getAccountProfit();
            
            // Обновляем кеш, только если пришли ненулевые данные
            if (bBal > 0 || bEq > 0 || bFm > 0) {
                updateAccountData(bBal, bEq, bFm, bMgn, bPro);
            }
            if (instance.tickCount == 1 || instance.tickCount % 100 == 0) {
                System.out.println("📊 [ROBOT DEBUG] Tick #" + instance.tickCount 
                    + " | Balance=" + bBal + " | FreeMargin=" + bFm 
                    + " | Equity=" + bEq + " | cachedBal=" + cachedBalance 
                    + " | cachedFM=" + cachedFreeMargin);
            }
            
            // DIAGNOSTIC — log OrdersTotal and order list on first ticks
            if (instance.tickCount <= 5 || instance.tickCount % 200 == 0) {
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
            
            // Обновляем переменные окружения
            updateRobotEnvironmentPrices(instance);
            
            // Применяем пользовательские inputs
            applyUserInputs(instance);
            
            // Both robot threads share one BSLTradingBridge instance and its current symbol.
            // Setting the symbol and calling OnTick inside the same lock stops one robot's trading
            // calls from running under another robot's symbol.
            synchronized (tradingBridge) {
                // Гарантируем правильный контекст перед каждым вызовом OnTick
                tradingBridge.setCurrentSymbol(instance.symbol);
                if (instance.useInterpreter && instance.interpreter != null) {
                    instance.interpreter.callOnTick();
                } else if (instance.executor != null) {
                    instance.executor.callOnTick();
                }
            }
            
        } catch (Exception e) {
            System.err.println("❌ Error in OnTick(): " + e.getMessage());
            instance.lastError = e.getMessage();
        }
    }
    
    /**
     * Проверить, нужно ли обрабатывать тик для данного робота; сейчас пропускает все тики.
     */
    private boolean shouldProcessTick(RobotInstance instance) {
        // This always returns true.
        return true;
    }
}
