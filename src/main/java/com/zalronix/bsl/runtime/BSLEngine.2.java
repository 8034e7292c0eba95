package com.zalronix.bsl.runtime;
import com.zalronix.bsl.indicator.IndicatorContext;
import com.zalronix.service.JournalService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Runtime engine that manages BSL robot instances.
 */
public class BSLEngine {
    
    private static BSLEngine instance;
    
    // Active robot instances: robotId -> RobotInstance
    private Map<String, RobotInstance> activeRobots = new ConcurrentHashMap<>();
    
    // Robot event listeners
    private List<RobotEventListener> listeners = new ArrayList<>();
    
    /**
     * Represents a running robot instance
     */
    public static class RobotInstance {
        public String id;
        public String robotName;
        public String symbol;
        public String timeframe;
        public File sourceFile;
        public BSLContext context;
        public BSLExecutor executor;
        public BSLInterpreter interpreter;
        public boolean useInterpreter = false; // Default: use the executor instead of the interpreter
        public RobotSettings settings;
        public RobotState state = RobotState.STOPPED;
        public long startTime;
        public int tickCount = 0;
        public String lastError;
        
        // === INDICATOR SERIES SUPPORT for Robots ===
        // Each robot has its own BSLRobotIndicatorCalculator instance
        public BSLRobotIndicatorCalculator indicatorCalc = new BSLRobotIndicatorCalculator();
        
        // Performance Stats
        public int totalOrders = 0;
        public double totalProfit = 0.0;
        public double lastProcessedBid = 0.0;
        
        // === USER INPUT PERSISTENCE ===
        // Saved user inputs, applied by applyUserInputs() while inputsDirty is set
        public Map<String, Object> savedUserInputs = null;
        public volatile boolean inputsDirty = false; // Flag: true when new inputs need to be applied
        
        // BSL Schedulers (per-robot)
        public transient ScheduledFuture<?> tickFuture;
        public transient ScheduledFuture<?> timerFuture;
        
        // BSLChartController instance (typed as Object)
        public transient Object chartController;
        public int indicatorCounted = 0;
        
        // === CENTRALIZED INDICATOR CONTEXT ===
        public IndicatorContext indicatorContext = null;
    }
    
    /**
     * State of a robot instance
     */
    public enum RobotState {
        STOPPED,
        INITIALIZING,
        RUNNING,
        PAUSED,
        ERROR
    }
    
    /**
     * Robot execution settings
     */
    public static class RobotSettings {
        public boolean allowLiveTrading = true;
        public boolean allowDllImports = false;
        public boolean enableAlerts = true;
        public String positionMode = "Long & Short";
        public Map<String, Object> inputs = new LinkedHashMap<>();
    }
    
    /**
     * Robot event listener
     */
    public interface RobotEventListener {
        void onRobotEvent(RobotInstance robot, String event);
    }
    
    /**
     * Apply saved user inputs to the robot instance when they are marked dirty.
     * 
     * Uses BSLValue for interpreter robots to ensure input() keyword recognition.
     */
    private void applyUserInputs(RobotInstance robot) {
        if (!robot.inputsDirty) {
            return; // No inputs to apply
        }
        
        // The dirty flag is cleared only after a non-empty map is found. A dirty robot whose saved
        // inputs are null or empty therefore stays dirty, and this check repeats on every call.
        Map<String, Object> inputs = robot.savedUserInputs;
        if (inputs == null || inputs.isEmpty()) {
            return;
        }
        
        // Clear dirty flag
        robot.inputsDirty = false;
        
        System.out.println("📌 Applying " + inputs.size() + " user inputs to robot: " + robot.robotName);
        
        // Apply to interpreter if using new BSL Interpreter
        if (robot.useInterpreter && robot.interpreter != null) {
            BSLEnvironment env = robot.interpreter.getEnvironment();
            if (env != null) {
                for (Map.Entry<String, Object> entry : inputs.entrySet()) {
                    try {
                        Object rawValue = entry.getValue();
                        Object value = rawValue;
                        
                        // String→number conversion
                        if (rawValue instanceof String) {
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
                            // A null map value reaches value.toString() here and throws. The
                            // per-entry catch below reports it and moves on, so the other inputs
                            // are still applied.
                            bslValue = BSLValue.fromString(value.toString());
                        }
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
            // The original, unconverted values are merged in, so settings.inputs may hold the
            // String "5" while the interpreter holds the int 5. putAll keeps keys that are absent
            // from the saved map.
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
        String appDataDir = System.getenv("APPDATA");
        File settingsDir;
        if (appDataDir != null) {
            settingsDir = new File(appDataDir + File.separator + "BSTrader" + File.separator + "RobotSettings");
        } else {
            settingsDir = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "BSTrader" + File.separator + "RobotSettings");
        }
        // mkdirs failure is ignored here. A missing directory surfaces later as an IOException
        // when the file is opened.
        if (!settingsDir.exists()) {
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
        if (robot == null || robot.savedUserInputs == null || robot.savedUserInputs.isEmpty()) {
            return;
        }
        try {
            File settingsFile = getRobotSettingsFile(robot.robotName, robot.symbol);
            Properties props = new Properties();
            
            // Save values
            for (Map.Entry<String, Object> entry : robot.savedUserInputs.entrySet()) {
                if (entry.getValue() != null) {
                    props.setProperty(entry.getKey(), entry.getValue().toString());
                }
            }
            
            // Save types alongside values
            for (Map.Entry<String, Object> entry : robot.savedUserInputs.entrySet()) {
                Object val = entry.getValue();
                String typeStr = "string";
                if (val instanceof Double) typeStr = "double";
                else if (val instanceof Integer) typeStr = "int";
                else if (val instanceof Boolean) typeStr = "bool";
                else if (val instanceof Long) typeStr = "long";
                props.setProperty("__type__" + entry.getKey(), typeStr);
            }
            
            // The whole file is rewritten on each save, so keys missing from savedUserInputs
            // disappear from disk.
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
            if (!settingsFile.exists()) {
                return null;
            }
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(settingsFile)) {
                props.load(fis);
            }
            
            Map<String, Object> inputs = new LinkedHashMap<>();
            for (String key : props.stringPropertyNames()) {
                // Skip type metadata keys
                if (key.startsWith("__type__")) continue;
                
                String valueStr = props.getProperty(key);
                // A key with no type entry defaults to "string". A value that does not parse as
                // its recorded type, for example a hand-edited file, is also kept as the raw
                // string by the catch below.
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
                    inputs.put(key, valueStr);
                }
            }
            
            if (!inputs.isEmpty()) {
                System.out.println("📂 Robot settings loaded: " + settingsFile.getName() + " (" + inputs.size() + " inputs)");
            }
            // An existing but empty file is treated the same as a missing one and returns null, so
            // callers only need one check.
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
        for (RobotInstance robot : activeRobots.values()) {
            // Only RUNNING robots get prices; PAUSED, INITIALIZING and ERROR robots skip updates.
            // This assumes context is non-null whenever a robot is RUNNING.
            if (robot.symbol.equals(symbol) && robot.state == RobotState.RUNNING) {
                robot.context.updatePrice(bid, ask, high, low);
            }
        }
    }
    
    /**
     * Get a robot by ID
     */
    public RobotInstance getRobot(String robotId) {
        return activeRobots.get(robotId);
    }
    
    /**
     * Get all active robots
     */
    public List<RobotInstance> getActiveRobots() {
        return new ArrayList<>(activeRobots.values());
    }
    
    /**
     * Get robots running on a specific symbol
     */
    public List<RobotInstance> getRobotsOnSymbol(String symbol) {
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
        RobotInstance robot = activeRobots.get(robotId);
        if (robot == null) {
            System.out.println("⚠️ updateRobotInputs: Robot not found: " + robotId);
            return;
        }
        
        System.out.println("📌 updateRobotInputs called for " + robot.robotName + " with " + (newInputs != null ? newInputs.size() : 0) + " entries");
        
        // Save to robot.savedUserInputs
        robot.savedUserInputs = newInputs != null ? new LinkedHashMap<>(newInputs) : new LinkedHashMap<>();
        
        // ALSO update robot.settings.inputs
        if (robot.settings != null) {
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
            BSLEnvironment env = robot.interpreter.getEnvironment();
            if (env != null && newInputs != null) {
                for (Map.Entry<String, Object> entry : newInputs.entrySet()) {
                    try {
                        Object rawValue = entry.getValue();
                        Object value = rawValue;
                        
                        // String→number conversion
                        if (rawValue instanceof String) {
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
                        env.defineGlobalVariable(entry.getKey(), "input", bslValue);
                        System.out.println("   ✅ " + entry.getKey() + " = " + value + " (" + value.getClass().getSimpleName() + ")");
                    } catch (Exception e) {
                        System.out.println("   ⚠️ Failed to set: " + entry.getKey() + " - " + e.getMessage());
                    }
                }
            }
        }
        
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
        for (RobotInstance robot : activeRobots.values()) {
            // Only the first non-STOPPED robot found is returned. The iteration order of the
            // ConcurrentHashMap decides which one when several share a symbol.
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
        for (RobotInstance robot : activeRobots.values()) {
            // Unlike the two methods above, this does not check state, so a STOPPED robot's inputs
            // can be returned.
            if (robot.symbol.equals(symbol) && robot.settings != null && robot.settings.inputs != null) {
                // Convert inputs to simple JSON format (string values are quoted, not escaped)
                try {
                    StringBuilder json = new StringBuilder("{");
                    boolean first = true;
                    for (Map.Entry<String, Object> entry : robot.settings.inputs.entrySet()) {
                        if (!first) json.append(",");
                        // Keys and string values are not escaped. A quote or backslash inside them
                        // produces invalid JSON, and a null value is written as the literal null.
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
                File candidateFile = new File(robotFilePath);
                if (candidateFile.exists()) {
                    robotFile = candidateFile;
                }
            }
            
            // Strategy 2: Search the known robot directories
            if (robotFile == null) {
                String appDataDir = System.getenv("APPDATA");
                String userHome = System.getProperty("user.home");
                
                String[] searchDirectories = {
                    "bsl_robots",
                    appDataDir != null ? appDataDir + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Robots" : null,
                    appDataDir != null ? appDataDir + File.separator + "BSTrader" + File.separator + "BSL" + File.separator + "Robots" : null,
                    userHome + File.separator + ".config" + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Robots",
                    "Trading" + File.separator + "Robots"
                };
                
                // Candidate file names tried in this order inside each directory: the bare name,
                // name + ".bsl", then the same two with spaces turned into underscores. For "RSI
                // Robot" that gives "RSI Robot", "RSI Robot.bsl", "RSI_Robot.bsl", "RSI_Robot".
                // The first hit wins, so a directory earlier in the list beats a closer file-name
                // match in a later one.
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
            
            // The exists() check repeats the search result and also covers a provided path whose
            // file vanished.
            if (robotFile == null || !robotFile.exists()) {
                System.out.println("⚠️ Robot file not found for template: " + robotTemplateName);
                return;
            }
            
            System.out.println("📂 Robot file found: " + robotFile.getAbsolutePath());
            
            // Parse inputs from JSON string
            RobotSettings settings = new RobotSettings();
            // An empty or "{}" inputs string leaves settings.inputs empty; this does not mean "use
            // saved inputs". A parse failure partway keeps the pairs that were already read.
            if (inputsJson != null && !inputsJson.isEmpty() && !inputsJson.equals("{}")) {
                try {
                    // Simple JSON parsing (for format: {"key":value,...})
                    String json = inputsJson.trim();
                    if (json.startsWith("{")) json = json.substring(1);
                    if (json.endsWith("}")) json = json.substring(0, json.length() - 1);
                    
                    // This splitting only handles flat objects whose keys and values contain no
                    // comma, colon or quote. Quotes are stripped rather than parsed, so
                    // "{\"Lots\":\"0.10\"}" still becomes the Double 0.1. A pair without a colon
                    // is silently dropped.
                    String[] pairs = json.split(",");
                    for (String pair : pairs) {
                        String[] kv = pair.split(":", 2);
                        if (kv.length == 2) {
                            String key = kv[0].trim().replace("\"", "");
                            String valStr = kv[1].trim().replace("\"", "");
                            
                            // Convert value to appropriate type (try number first, then string)
                            try {
                                // Any value containing a dot is read as a Double and anything else
                                // as an Integer. So "2" becomes 2 (Integer), "2.0" becomes 2.0
                                // (Double), and "true" stays a String, not a Boolean. Values
                                // beyond int range, such as "3000000000", also fall back to
                                // String.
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
        RobotInstance robot = activeRobots.get(robotId);
        // Only RUNNING moves to PAUSED, and only PAUSED moves back to RUNNING in resumeRobot.
        // Calls in any other state are ignored without an event.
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
        listeners.add(listener);
    }
    
    /**
     * Remove an event listener
     */
    public void removeListener(RobotEventListener listener) {
        listeners.remove(listener);
    }
    
    private void notifyListeners(RobotInstance robot, String event) {
        // The listener list is a plain ArrayList. Adding or removing a listener from inside
        // onRobotEvent throws ConcurrentModificationException out of this loop.
        for (RobotEventListener listener : listeners) {
            try {
                listener.onRobotEvent(robot, event);
            } catch (Exception e) {
                System.err.println("⚠️ Listener error: " + e.getMessage());
            }
        }
    }
}
