/*
 * A JavaFX side panel that turns a plain-language trading description into the source text of a
 * trading program and hands that text to the host through a callback. Pressing Generate reads and
 * trims the input, lowercases it, pulls lot size, stop loss, take profit, RSI levels and indicator
 * flags out with regular expressions into a StrategyParams, and then emits a fixed program
 * skeleton whose input declarations, indicator calls and buy/sell conditions depend on those
 * flags. The input and output areas are fields shared by every action. The template menu, the
 * explainCode and optimizeCode entry points and the Clear button all overwrite them. Insert and
 * Copy act on whatever the output area holds at that moment.
 */
package com.zalronix.bsl.editor.components;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * AI Assistant Panel for BSL IDE
 * Generates strategy code from plain-language descriptions and offers simple code assistance
 */
public class AIAssistantPanel extends VBox {
    
    /**
     * Holds the user's description. Templates, explainCode and optimizeCode also overwrite it,
     * replacing anything the user typed.
     */
    private TextArea inputArea;
    /**
     * Read-only result pane. Its complete text is exactly what Insert passes to the callback and
     * what Copy puts on the clipboard.
     */
    private TextArea outputArea;
    /**
     * Its selected value is passed to generateBSLCode as the strategyType argument on each
     * Generate click.
     */
    private ComboBox<String> strategyTypeCombo;
    /**
     * May be null; the Insert handler checks for null, so the panel still works without a host
     * callback.
     */
    private Consumer<String> onInsertCode;
    
    public AIAssistantPanel(Consumer<String> onInsertCode) {
        this.onInsertCode = onInsertCode;
        initializeUI();
    }
    
    /**
     * Builds every control once. The order of the final getChildren().addAll call is the
     * top-to-bottom order on screen.
     */
    private void initializeUI() {
        setPadding(new Insets(10));
        setSpacing(10);
        
        // Title
        Label titleLabel = new Label("🤖 AI Strategy Builder");
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        
        // Strategy type selection
        HBox typeBox = new HBox(10);
        typeBox.setAlignment(Pos.CENTER_LEFT);
        Label typeLabel = new Label("Strategy Type:");
        strategyTypeCombo = new ComboBox<>();
        strategyTypeCombo.getItems().addAll(
            "Expert Advisor (Robot)",
            "Custom Indicator",
            "Script",
            "Function/Library"
        );
        // A preselected value means getValue() is not null the first time Generate is pressed.
        strategyTypeCombo.setValue("Expert Advisor (Robot)");
        typeBox.getChildren().addAll(typeLabel, strategyTypeCombo);
        
        // Input section
        Label inputLabel = new Label("Describe your strategy in plain language:");
        inputLabel.setStyle("-fx-font-weight: bold;");
        
        inputArea = new TextArea();
        // Prompt text only appears while the area is empty and is not part of getText(). Pressing
        // Generate with only the prompt showing therefore produces the "describe your strategy"
        // message.
        inputArea.setPromptText("Example:\n" +
            "\"Buy when RSI is below 30 and price touches lower Bollinger Band.\n" +
            "Sell when RSI is above 70 and price touches upper Bollinger Band.\n" +
            "Use 0.1 lots, 50 pips stop loss, 100 pips take profit.\"");
        inputArea.setPrefRowCount(5);
        inputArea.setWrapText(true);
        
        // Buttons
        HBox buttonBox1 = new HBox(10);
        buttonBox1.setAlignment(Pos.CENTER);
        
        Button generateButton = new Button("🚀 Generate Code");
        generateButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold;");
        generateButton.setOnAction(e -> generateStrategy());
        
        Button templateButton = new Button("📋 Templates");
        templateButton.setOnAction(e -> showTemplates());
        
        Button clearButton = new Button("🗑 Clear");
        // Clear empties both text areas but leaves the strategy type selection as it was.
        clearButton.setOnAction(e -> {
            inputArea.clear();
            outputArea.clear();
        });
        
        buttonBox1.getChildren().addAll(generateButton, templateButton, clearButton);
        
        // Output section
        Label outputLabel = new Label("Generated BSL Code:");
        outputLabel.setStyle("-fx-font-weight: bold;");
        
        outputArea = new TextArea();
        // Non-editable still allows selection, so the Copy button keeps working. Insert then sends
        // exactly what the generator produced.
        outputArea.setEditable(false);
        outputArea.setStyle("-fx-font-family: 'Consolas', monospace;");
        outputArea.setPrefRowCount(15);
        // Lets the output area take any extra vertical space when the panel is taller than its
        // preferred size.
        VBox.setVgrow(outputArea, Priority.ALWAYS);
        
        // Output buttons
        HBox buttonBox2 = new HBox(10);
        buttonBox2.setAlignment(Pos.CENTER_RIGHT);
        
        Button insertButton = new Button("📥 Insert Code");
        insertButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white;");
        insertButton.setOnAction(e -> {
            // Nothing is inserted while the output is empty, and a null callback is simply
            // skipped.
            if (!outputArea.getText().isEmpty() && onInsertCode != null) {
                onInsertCode.accept(outputArea.getText());
            }
        });
        
        Button copyButton = new Button("📋 Copy");
        copyButton.setOnAction(e -> {
            // Selecting all first makes copy() place the whole output on the system clipboard. The
            // selection stays highlighted afterwards.
            outputArea.selectAll();
            outputArea.copy();
        });
        
        buttonBox2.getChildren().addAll(copyButton, insertButton);
        
        // Add all components
        getChildren().addAll(
            titleLabel,
            new Separator(),
            typeBox,
            inputLabel,
            inputArea,
            buttonBox1,
            outputLabel,
            outputArea,
            buttonBox2
        );
    }
    
    public void focus() {
        inputArea.requestFocus();
    }
    
    /**
     * Fills the input with a request line plus the code, and the output with keyword-based
     * fragments joined after "This code ". For example, code containing only "OnTick" gives "//
     * This code Executes on every price tick. ". If no keyword is present, the line ends right
     * after "This code ".
     */
    public void explainCode(String code) {
        inputArea.setText("Explain this code:\n\n" + code);
        outputArea.setText("// Code Explanation:\n// This code " + analyzeCode(code));
    }
    
    /**
     * Works like explainCode, but the output lists the checklist items from suggestOptimizations
     * instead of an explanation.
     */
    public void optimizeCode(String code) {
        inputArea.setText("Optimize this code:\n\n" + code);
        outputArea.setText("// Optimization suggestions:\n" + suggestOptimizations(code));
    }
    
    private void generateStrategy() {
        // Trimming makes whitespace-only input count as empty, so the generator is never called
        // with blank text.
        String description = inputArea.getText().trim();
        if (description.isEmpty()) {
            outputArea.setText("// Please describe your strategy first.");
            return;
        }
        
        String generatedCode = generateBSLCode(description, strategyTypeCombo.getValue());
        outputArea.setText(generatedCode);
    }
    
    /**
     * Emits the program in a fixed order: header, input parameters, global variable, OnInit,
     * OnDeinit, OnTick, then the CountOrders helper. Each indicator's inputs and its local
     * variables inside OnTick are guarded by the same flag that makes the buy/sell builders
     * mention that indicator. Because of this, every name a condition references is declared in
     * the same output.
     */
    private String generateBSLCode(String description, String strategyType) {
        StringBuilder code = new StringBuilder();
        
        // Parse description for key elements
        String descLower = description.toLowerCase();
        
        // Add header
        code.append("//+------------------------------------------------------------------+\n");
        code.append("//|                                    Generated Strategy            |\n");
        code.append("//|                                    Created by AI Assistant       |\n");
        code.append("//+------------------------------------------------------------------+\n");
        code.append("#property copyright \"BSTrader AI\"\n");
        code.append("#property version   \"1.00\"\n");
        code.append("#property strict\n\n");
        
        // Extract parameters
        StrategyParams params = extractParameters(descLower);
        
        // Add input parameters
        code.append("//--- Input Parameters\n");
        // StringBuilder.append(double) uses Double.toString, so 0.1 prints as "0.1" and a whole
        // lot size such as 1 prints as "1.0".
        code.append("input double LotSize = ").append(params.lotSize).append(";\n");
        code.append("input int    StopLoss = ").append(params.stopLoss).append(";\n");
        code.append("input int    TakeProfit = ").append(params.takeProfit).append(";\n");
        // A fixed literal; the generated CountOrders compares against it, so only orders carrying
        // this number on the current symbol are counted.
        code.append("input int    MagicNumber = 12345;\n");
        
        if (params.useRSI) {
            code.append("input int    RSI_Period = ").append(params.rsiPeriod).append(";\n");
            code.append("input int    RSI_Oversold = ").append(params.rsiOversold).append(";\n");
            code.append("input int    RSI_Overbought = ").append(params.rsiOverbought).append(";\n");
        }
        
        if (params.useMA) {
            code.append("input int    MA_FastPeriod = ").append(params.maFastPeriod).append(";\n");
            code.append("input int    MA_SlowPeriod = ").append(params.maSlowPeriod).append(";\n");
        }
        
        if (params.useBollinger) {
            code.append("input int    BB_Period = ").append(params.bbPeriod).append(";\n");
            code.append("input double BB_Deviation = ").append(params.bbDeviation).append(";\n");
        }
        
        if (params.useMACD) {
            // MACD and Stochastic settings are fixed literals in the output; StrategyParams has no
            // fields for them.
            code.append("input int    MACD_Fast = 12;\n");
            code.append("input int    MACD_Slow = 26;\n");
            code.append("input int    MACD_Signal = 9;\n");
        }
        
        if (params.useStochastic) {
            code.append("input int    Stoch_K = 5;\n");
            code.append("input int    Stoch_D = 3;\n");
            code.append("input int    Stoch_Slowing = 3;\n");
        }
        
        code.append("\n//--- Global Variables\n");
        // Global storage for the last processed bar time, used by the new-bar check at the top of
        // OnTick.
        code.append("int lastBarTime = 0;\n\n");
        
        // Add OnInit
        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Expert initialization function                                   |\n");
        code.append("//+------------------------------------------------------------------+\n");
        code.append("void OnInit() {\n");
        code.append("    Print(\"Strategy initialized on \", Symbol());\n");
        code.append("}\n\n");
        
        // Add OnDeinit
        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Expert deinitialization function                                 |\n");
        code.append("//+------------------------------------------------------------------+\n");
        code.append("void OnDeinit(const int reason) {\n");
        code.append("    Print(\"Strategy stopped\");\n");
        code.append("}\n\n");
        
        // Add OnTick
        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Expert tick function                                             |\n");
        code.append("//+------------------------------------------------------------------+\n");
        code.append("void OnTick() {\n");
        code.append("    // Check for new bar\n");
        // The generated OnTick returns early until Time[0] changes, so its trading logic runs at
        // most once per bar rather than on every tick.
        code.append("    if (Time[0] == lastBarTime) return;\n");
        code.append("    lastBarTime = Time[0];\n\n");
        code.append("    // Check if we already have an open position\n");
        // Allows only one position at a time for this symbol and magic number; signals are ignored
        // while one is open.
        code.append("    if (CountOrders() > 0) return;\n\n");
        
        // Add indicator calculations
        code.append("    //--- Calculate Indicators\n");
        
        if (params.useRSI) {
            code.append("    double rsi = iRSI(Symbol(), Period(), RSI_Period, PRICE_CLOSE, 0);\n");
        }
        
        if (params.useMA) {
            code.append("    double fastMA = iMA(Symbol(), Period(), MA_FastPeriod, 0, MODE_SMA, PRICE_CLOSE, 0);\n");
            code.append("    double fastMA_prev = iMA(Symbol(), Period(), MA_FastPeriod, 0, MODE_SMA, PRICE_CLOSE, 1);\n");
            code.append("    double slowMA = iMA(Symbol(), Period(), MA_SlowPeriod, 0, MODE_SMA, PRICE_CLOSE, 0);\n");
            code.append("    double slowMA_prev = iMA(Symbol(), Period(), MA_SlowPeriod, 0, MODE_SMA, PRICE_CLOSE, 1);\n");
        }
        
        if (params.useBollinger) {
            code.append("    double bbUpper = iBands(Symbol(), Period(), BB_Period, BB_Deviation, 0, PRICE_CLOSE, MODE_UPPER, 0);\n");
            code.append("    double bbLower = iBands(Symbol(), Period(), BB_Period, BB_Deviation, 0, PRICE_CLOSE, MODE_LOWER, 0);\n");
        }
        
        if (params.useMACD) {
            code.append("    double macdMain = iMACD(Symbol(), Period(), MACD_Fast, MACD_Slow, MACD_Signal, PRICE_CLOSE, MODE_MAIN, 0);\n");
            code.append("    double macdSignal = iMACD(Symbol(), Period(), MACD_Fast, MACD_Slow, MACD_Signal, PRICE_CLOSE, MODE_SIGNAL, 0);\n");
        }
        
        if (params.useStochastic) {
            code.append("    double stochMain = iStochastic(Symbol(), Period(), Stoch_K, Stoch_D, Stoch_Slowing, MODE_SMA, 0, MODE_MAIN, 0);\n");
        }
        
        code.append("\n    //--- Check Buy Conditions\n");
        // generateBuyCondition returns a single boolean expression with every enabled test joined
        // by &&, so all of them must hold at once.
        code.append("    bool buySignal = ");
        code.append(generateBuyCondition(params));
        code.append(";\n\n");
        
        code.append("    //--- Check Sell Conditions\n");
        code.append("    bool sellSignal = ");
        code.append(generateSellCondition(params));
        code.append(";\n\n");
        
        code.append("    //--- Execute Trades\n");
        code.append("    if (buySignal) {\n");
        // Stop loss and take profit are counts of Point units from the entry price. Buys measure
        // from Ask, and sells below measure from Bid with the signs reversed.
        code.append("        double sl = Ask - StopLoss * Point;\n");
        code.append("        double tp = Ask + TakeProfit * Point;\n");
        code.append("        int ticket = OrderSend(Symbol(), OP_BUY, LotSize, Ask, 3, sl, tp, \"AI Strategy Buy\", MagicNumber);\n");
        code.append("        if (ticket < 0) Print(\"Buy order failed: \", GetLastError());\n");
        code.append("    }\n\n");
        
        code.append("    if (sellSignal) {\n");
        code.append("        double sl = Bid + StopLoss * Point;\n");
        code.append("        double tp = Bid - TakeProfit * Point;\n");
        code.append("        int ticket = OrderSend(Symbol(), OP_SELL, LotSize, Bid, 3, sl, tp, \"AI Strategy Sell\", MagicNumber);\n");
        code.append("        if (ticket < 0) Print(\"Sell order failed: \", GetLastError());\n");
        code.append("    }\n");
        code.append("}\n\n");
        
        // Add helper function
        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Count open orders for this EA                                    |\n");
        code.append("//+------------------------------------------------------------------+\n");
        // The generated loop walks order positions from the highest index down to 0.
        code.append("int CountOrders() {\n");
        code.append("    int count = 0;\n");
        code.append("    for (int i = OrdersTotal() - 1; i >= 0; i--) {\n");
        code.append("        if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n");
        code.append("            if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n");
        code.append("                count++;\n");
        code.append("            }\n");
        code.append("        }\n");
        code.append("    }\n");
        code.append("    return count;\n");
        code.append("}\n");
        
        return code.toString();
    }
    
    /**
     * Mutable holder whose defaults apply whenever the description omits a value. For example,
     * text without any lot phrase keeps 0.1 lots and text without "stop loss" keeps 50.
     */
    private static class StrategyParams {
        double lotSize = 0.1;
        int stopLoss = 50;
        int takeProfit = 100;
        boolean useRSI = false;
        int rsiPeriod = 14;
        int rsiOversold = 30;
        int rsiOverbought = 70;
        boolean useMA = false;
        int maFastPeriod = 10;
        int maSlowPeriod = 20;
        boolean useBollinger = false;
        int bbPeriod = 20;
        double bbDeviation = 2.0;
        boolean useMACD = false;
        boolean useStochastic = false;
    }
    
    private StrategyParams extractParameters(String description) {
        StrategyParams params = new StrategyParams();
        
        // Extract lot size
        Pattern lotPattern = Pattern.compile("(\\d+\\.?\\d*)\\s*lot");
        Matcher lotMatcher = lotPattern.matcher(description);
        if (lotMatcher.find()) {
            params.lotSize = Double.parseDouble(lotMatcher.group(1));
        }
        
        // Extract stop loss (no digits allowed between the value and the keyword)
        Pattern slPattern = Pattern.compile("(\\d+)\\s*(pip|point)\\D*stop\\s*loss|stop\\s*loss.*?(\\d+)");
        Matcher slMatcher = slPattern.matcher(description);
        if (slMatcher.find()) {
            // Group 1 is null when the second alternative matched, so the value falls back to
            // group 3.
            String value = slMatcher.group(1) != null ? slMatcher.group(1) : slMatcher.group(3);
            if (value != null) {
                // parseInt throws NumberFormatException for digit runs beyond the int range, and
                // nothing here catches it.
                params.stopLoss = Integer.parseInt(value);
            }
        }
        
        // Extract take profit (no digits allowed between the value and the keyword)
        Pattern tpPattern = Pattern.compile("(\\d+)\\s*(pip|point)\\D*take\\s*profit|take\\s*profit.*?(\\d+)");
        Matcher tpMatcher = tpPattern.matcher(description);
        if (tpMatcher.find()) {
            String value = tpMatcher.group(1) != null ? tpMatcher.group(1) : tpMatcher.group(3);
            if (value != null) {
                params.takeProfit = Integer.parseInt(value);
            }
        }
        
        // Check for indicators
        params.useRSI = description.contains("rsi");
        params.useMA = description.contains("moving average") || description.contains(" ma ") || description.contains("crossover");
        params.useBollinger = description.contains("bollinger") || description.contains("bb ");
        params.useMACD = description.contains("macd");
        params.useStochastic = description.contains("stochastic") || description.contains("stoch");
        
        // Extract RSI levels
        Pattern rsiPattern = Pattern.compile("rsi.*?(below|under|<)\\s*(\\d+)");
        Matcher rsiMatcher = rsiPattern.matcher(description);
        if (rsiMatcher.find()) {
            params.rsiOversold = Integer.parseInt(rsiMatcher.group(2));
        }
        
        // Same approach for the upper level. With the RSI template, neither of the first two lines
        // holds "above" after "rsi", so the third line supplies 70.
        rsiPattern = Pattern.compile("rsi.*?(above|over|>)\\s*(\\d+)");
        rsiMatcher = rsiPattern.matcher(description);
        if (rsiMatcher.find()) {
            params.rsiOverbought = Integer.parseInt(rsiMatcher.group(2));
        }
        
        // If no specific indicators mentioned, use MA crossover as default
        if (!params.useRSI && !params.useMA && !params.useBollinger && !params.useMACD && !params.useStochastic) {
            params.useMA = true;
        }
        
        return params;
    }
    
    /**
     * Adds each enabled test in the fixed order RSI, MA, Bollinger, MACD, Stochastic. The first
     * flag decides whether a " && " separator is needed. RSI plus Bollinger gives "rsi <
     * RSI_Oversold && Close[1] <= bbLower".
     */
    private String generateBuyCondition(StrategyParams params) {
        StringBuilder condition = new StringBuilder();
        boolean first = true;
        
        if (params.useRSI) {
            condition.append("rsi < RSI_Oversold");
            first = false;
        }
        
        if (params.useMA) {
            if (!first) condition.append(" && ");
            // A crossover means the fast average was below the slow one on bar 1 and is above it
            // on bar 0.
            condition.append("(fastMA_prev < slowMA_prev && fastMA > slowMA)");
            first = false;
        }
        
        if (params.useBollinger) {
            if (!first) condition.append(" && ");
            // Close[1] is the last completed bar, not the still-forming one.
            condition.append("Close[1] <= bbLower");
            first = false;
        }
        
        if (params.useMACD) {
            if (!first) condition.append(" && ");
            condition.append("macdMain > macdSignal");
            first = false;
        }
        
        if (params.useStochastic) {
            if (!first) condition.append(" && ");
            // The Stochastic thresholds 20 and 80 are literals in the output, not input
            // parameters.
            condition.append("stochMain < 20");
            first = false;
        }
        
        // "false" keeps the generated assignment syntactically complete when no flag is set.
        if (first) {
            condition.append("false");
        }
        
        return condition.toString();
    }
    
    /**
     * Mirrors generateBuyCondition with every comparison reversed, in the same indicator order.
     */
    private String generateSellCondition(StrategyParams params) {
        StringBuilder condition = new StringBuilder();
        boolean first = true;
        
        if (params.useRSI) {
            condition.append("rsi > RSI_Overbought");
            first = false;
        }
        
        if (params.useMA) {
            if (!first) condition.append(" && ");
            condition.append("(fastMA_prev > slowMA_prev && fastMA < slowMA)");
            first = false;
        }
        
        if (params.useBollinger) {
            if (!first) condition.append(" && ");
            condition.append("Close[1] >= bbUpper");
            first = false;
        }
        
        if (params.useMACD) {
            if (!first) condition.append(" && ");
            condition.append("macdMain < macdSignal");
            first = false;
        }
        
        if (params.useStochastic) {
            if (!first) condition.append(" && ");
            condition.append("stochMain > 80");
            first = false;
        }
        
        if (first) {
            condition.append("false");
        }
        
        return condition.toString();
    }
    
    /**
     * Builds a new ContextMenu on each click. show(Node, x, y) takes screen coordinates, so the
     * menu is placed at screen position (0, 0), owned by this panel.
     */
    private void showTemplates() {
        ContextMenu menu = new ContextMenu();
        
        MenuItem maCrossItem = new MenuItem("MA Crossover Strategy");
        // Selecting a template only replaces the input text; the user still has to press Generate.
        // The wording matches the extraction patterns, so "30 pips stop loss" yields 30 and "60
        // pips take profit" yields 60.
        maCrossItem.setOnAction(e -> {
            inputArea.setText("Create a moving average crossover strategy.\n" +
                "Buy when fast MA (10 period) crosses above slow MA (20 period).\n" +
                "Sell when fast MA crosses below slow MA.\n" +
                "Use 0.1 lots, 30 pips stop loss, 60 pips take profit.");
        });
        
        MenuItem rsiItem = new MenuItem("RSI Reversal Strategy");
        rsiItem.setOnAction(e -> {
            inputArea.setText("Create an RSI reversal strategy.\n" +
                "Buy when RSI is below 30 (oversold).\n" +
                "Sell when RSI is above 70 (overbought).\n" +
                "Use 0.1 lots, 50 pips stop loss, 100 pips take profit.");
        });
        
        MenuItem bollingerItem = new MenuItem("Bollinger Bands Strategy");
        bollingerItem.setOnAction(e -> {
            inputArea.setText("Create a Bollinger Bands strategy.\n" +
                "Buy when price touches lower Bollinger Band.\n" +
                "Sell when price touches upper Bollinger Band.\n" +
                "Use 0.1 lots, 40 pips stop loss, 80 pips take profit.");
        });
        
        MenuItem combinedItem = new MenuItem("RSI + Bollinger Combined");
        combinedItem.setOnAction(e -> {
            inputArea.setText("Create a combined RSI and Bollinger Bands strategy.\n" +
                "Buy when RSI is below 30 AND price touches lower Bollinger Band.\n" +
                "Sell when RSI is above 70 AND price touches upper Bollinger Band.\n" +
                "Use 0.1 lots, 50 pips stop loss, 100 pips take profit.");
        });
        
        menu.getItems().addAll(maCrossItem, rsiItem, bollingerItem, new SeparatorMenuItem(), combinedItem);
        menu.show(this, 0, 0);
    }
    
    /**
     * Appends one fragment for each marker found, using case-sensitive substring checks. The
     * result is an empty string when none match.
     */
    private String analyzeCode(String code) {
        StringBuilder analysis = new StringBuilder();
        
        if (code.contains("OrderSend")) {
            analysis.append("opens trading positions. ");
        }
        if (code.contains("iMA")) {
            analysis.append("Uses Moving Average indicator. ");
        }
        if (code.contains("iRSI")) {
            analysis.append("Uses RSI indicator for overbought/oversold detection. ");
        }
        if (code.contains("OnTick")) {
            analysis.append("Executes on every price tick. ");
        }
        
        return analysis.toString();
    }
    
    /**
     * Each numbered hint appears when its marker text is absent, so the numbers can skip. Text
     * produced by generateBSLCode has no "static datetime" or "NormalizeDouble" and does contain
     * "GetLastError" and "i >= 0; i--", so it gets hints 1 and 2 only.
     */
    private String suggestOptimizations(String code) {
        StringBuilder suggestions = new StringBuilder();
        
        if (!code.contains("static datetime")) {
            suggestions.append("// 1. Consider adding new bar check to avoid processing every tick\n");
        }
        if (!code.contains("NormalizeDouble")) {
            suggestions.append("// 2. Use NormalizeDouble for price calculations\n");
        }
        if (!code.contains("GetLastError")) {
            suggestions.append("// 3. Add error handling with GetLastError()\n");
        }
        if (code.contains("OrdersTotal()") && !code.contains("i >= 0; i--")) {
            suggestions.append("// 4. Loop orders in reverse to safely modify/close\n");
        }
        
        // The closing message appears only when none of the four checks added a hint.
        if (suggestions.length() == 0) {
            suggestions.append("// Code looks well optimized!\n");
        }
        
        return suggestions.toString();
    }
}
