/*
 * Turns a typed trading-strategy description into generated source text by keyword matching, and
 * hands every result to a callback supplied by the caller instead of displaying it. The Generate
 * button runs generateCode, which checks the input and picks one of four builders from the combo
 * box text. Each builder fills a StringBuilder; the EA builder reads numbers from the lowercased
 * text through extractNumber and delegates the buy and sell conditions to generateConditions. The
 * Templates menu writes a sample description and a matching combo value into the shared input
 * controls. The public explainCode and optimizeCode methods annotate text they are given and pass
 * the result to the same callback.
 */
package com.zalronix.bsl.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * AI Assistant Panel for BSL
 * Converts plain language trading strategies into BSL code
 * - EA, indicator, script and library generation
 * - Code explanation
 * - Code optimization suggestions
 */
public class AIAssistantPanel extends VBox {
    /**
     * Read by generateCode, overwritten by template menu items and focused by focus(); it is
     * created in initializeUI, so every handler relies on the constructor having run that method
     * first.
     */
    private TextArea inputArea;
    private TextArea outputArea;
    /**
     * generateCode dispatches on substrings of the selected label, and showTemplates sets values
     * that must equal these item strings exactly.
     */
    private ComboBox<String> strategyTypeCombo;
    /**
     * May be null; every output path checks it and silently drops the generated text in that case.
     */
    private Consumer<String> onInsertCode;

    /**
     * The callback is only stored here and is first invoked later from a button handler or from
     * explainCode or optimizeCode.
     */
    public AIAssistantPanel(Consumer<String> onInsertCode) {
        this.onInsertCode = onInsertCode;
        initializeUI();
    }

    /**
     * Builds the controls top to bottom; the order passed to getChildren().addAll at the end is
     * the vertical order on screen.
     */
    private void initializeUI() {
        setPadding(new Insets(10));
        setSpacing(10);

        Label titleLabel = new Label("\uD83E\uDD16 AI Strategy Builder");
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        HBox typeBox = new HBox(10);
        typeBox.setAlignment(Pos.CENTER_LEFT);
        Label strategyLabel = new Label("Strategy Type:");
        strategyTypeCombo = new ComboBox<>();
        strategyTypeCombo.getItems().addAll(
            "Expert Advisor (Robot)",
            "Custom Indicator",
            "Script",
            "Function/Library"
        );
        // A ComboBox starts with a null value, and generateCode calls contains on getValue(), so
        // without this preselection the first Generate click would throw a NullPointerException.
        strategyTypeCombo.setValue("Expert Advisor (Robot)");
        typeBox.getChildren().addAll(strategyLabel, strategyTypeCombo);

        Label inputLabel = new Label("Describe your strategy in plain language:");
        inputArea = new TextArea();
        // The prompt only shows while the area is empty; generateCode never reads it, so an
        // untouched area still triggers the empty-input alert.
        inputArea.setPromptText("Example:" +
                "\"Buy when RSI is below 30 and price touches lower " +
                "Bollinger Band." +
                "Sell when RSI is above 70 and price touches upper " +
                "Bollinger Band." +
                "Use 0.1 lots, 50 pips stop loss, 100 pips take profit.\"");
        inputArea.setPrefRowCount(4);
        inputArea.setWrapText(true);

        HBox actionBox = new HBox(10);
        actionBox.setAlignment(Pos.CENTER);

        Button generateButton = new Button("\uD83D\uDD27 Generate Code");
        generateButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; " +
                "-fx-font-weight: bold; -fx-padding: 8 20;");
        generateButton.setOnAction(e -> generateCode());

        Button templatesButton = new Button("\uD83D\uDCCB Templates");
        templatesButton.setOnAction(e -> showTemplates());

        Button clearButton = new Button("\uD83D\uDDD1 Clear");
        // The null check lets this handler run whether or not the output area has been created.
        clearButton.setOnAction(e -> {
            inputArea.clear();
            if (outputArea != null) {
                outputArea.clear();
            }
        });

        actionBox.getChildren().addAll(generateButton, templatesButton, clearButton);

        getChildren().addAll(titleLabel, typeBox, inputLabel, inputArea, actionBox);
    }

    /**
     * Only leading and trailing whitespace is removed, so a description of just spaces counts as
     * empty and shows the alert without calling the callback.
     */
    private void generateCode() {
        String description = inputArea.getText().trim();
        if (description.isEmpty()) {
            showAlert("Please describe your strategy first.");
            return;
        }

        String strategyType = strategyTypeCombo.getValue();
        String code;

        // The labels are checked in this order and any value that matches none falls to the last
        // branch; for example "Function/Library" contains none of Expert, Robot, Indicator or
        // Script and produces the library text.
        if (strategyType.contains("Expert") || strategyType.contains("Robot")) {
            code = generateExpertAdvisor(description);
        } else if (strategyType.contains("Indicator")) {
            code = generateIndicator(description);
        } else if (strategyType.contains("Script")) {
            code = generateScript(description);
        } else {
            code = generateLibrary(description);
        }

        // The panel keeps nothing of the result; whatever the callback does with the string is the
        // only visible effect.
        if (onInsertCode != null) {
            onInsertCode.accept(code);
        }
    }

    /**
     * Generates a full Expert Advisor with real BSL indicator calls.
     * Supports: MA, RSI, MACD, Bollinger Bands, Stochastic, ATR, CCI, ADX.
     */
    private String generateExpertAdvisor(String description) {
        // Lowercasing once makes every contains test below case-insensitive, and the same lowered
        // text is what extractNumber searches.
        String lower = description.toLowerCase();
        StringBuilder sb = new StringBuilder();

        sb.append("//+------------------------------------------------------------------+\n");
        sb.append("//| Generated Expert Advisor - BSL v2.0                               |\n");
        // Only the first 50 characters of the description go into the header; truncate appends
        // "..." when more were cut.
        sb.append("//| Strategy: ").append(truncate(description, 50)).append("\n");
        sb.append("//+------------------------------------------------------------------+\n");
        sb.append("#property copyright \"BSTrader AI\"\n");
        sb.append("#property version   \"1.00\"\n\n");

        // Detect indicators used
        boolean hasMa = lower.contains("ma ") || lower.contains("moving average") || 
                        lower.contains("ema") || lower.contains("sma");
        // Each indicator is detected by a plain substring test on the whole description, so a
        // keyword inside a longer word also counts.
        boolean hasRsi = lower.contains("rsi");
        boolean hasMacd = lower.contains("macd");
        // The "bb " form needs a following space, like "ma " for moving averages above, so
        // "touches bb" at the very end of the text is not detected.
        boolean hasBollinger = lower.contains("bollinger") || lower.contains("bb ");
        boolean hasStochastic = lower.contains("stochastic") || lower.contains("stoch");
        boolean hasAtr = lower.contains("atr") || lower.contains("average true range");
        boolean hasCci = lower.contains("cci");
        boolean hasAdx = lower.contains("adx");
        boolean hasMomentum = lower.contains("momentum");

        // Extract parameters
        double lotSize = extractNumber(lower, "lot", 0.1);
        // The keywords are regex alternatives placed into extractNumber's pattern; for "0.1 lots,
        // 50 pips stop loss" the first pass fails because a comma follows "stop loss", and the
        // second pass matches "50 pips stop loss" and returns 50. The int cast truncates, so 50.9
        // becomes 50.
        int stopLoss = (int) extractNumber(lower, "stop loss|sl|stoploss", 50);
        int takeProfit = (int) extractNumber(lower, "take profit|tp|takeprofit", 100);
        // The plain "period" alternative matches any period phrase, so "rsi period 21" also sets
        // this MA period to 21 when no earlier match exists.
        int maPeriod = (int) extractNumber(lower, "ma period|moving average period|period", 14);
        // Needs the exact phrase "rsi period"; "RSI with period 21" leaves this at 14 while the MA
        // period above picks up 21.
        int rsiPeriod = (int) extractNumber(lower, "rsi period", 14);
        int macdFast = (int) extractNumber(lower, "macd fast", 12);
        int macdSlow = (int) extractNumber(lower, "macd slow", 26);
        int macdSignal = (int) extractNumber(lower, "macd signal", 9);
        int bbPeriod = (int) extractNumber(lower, "bollinger period|bb period", 20);
        // Appended later as a double, so "deviation 2" becomes 2.0 in the output.
        double bbDeviation = extractNumber(lower, "deviation|bb dev", 2.0);

        // Parameter declarations
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("// INPUT PARAMETERS\n");
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        // StringBuilder.append(double) uses Double.toString, so 0.1 prints as 0.1 and a whole
        // number such as 1 prints as 1.0.
        sb.append("input double LotSize = ").append(lotSize).append(";  // Trading lot size\n");
        sb.append("input int    StopLoss = ").append(stopLoss).append(";   // Stop loss in pips\n");
        sb.append("input int    TakeProfit = ").append(takeProfit).append("; // Take profit in pips\n");
        // Math.random() is in [0,1), so the expression lies in [10000,100000) and the cast gives
        // 10000 to 99999; each generation picks a new value, so a regenerated EA does not count
        // orders opened under an earlier one.
        sb.append("input int    MagicNumber = ").append((int)(Math.random() * 90000 + 10000)).append("; // Unique ID\n");

        if (hasMa) {
            sb.append("input int    MA_Period = ").append(maPeriod).append(";\n");
            // The EMA choice uses its own substring test and writes a named constant into an int
            // input; the trailing text becomes a comment in the generated source.
            sb.append("input int    MA_Method = ").append(lower.contains("ema") || lower.contains("exponential") ? "MODE_EMA" : "MODE_SMA").append(";  // 0=SMA, 1=EMA, 2=SMMA, 3=LWMA\n");
        }
        if (hasRsi) {
            sb.append("input int    RSI_Period = ").append(rsiPeriod).append(";\n");
            // The RSI thresholds are fixed at 70 and 30 whatever levels the description states;
            // "RSI below 40" still yields an oversold level of 30.
            sb.append("input int    RSI_Overbought = 70;\n");
            sb.append("input int    RSI_Oversold = 30;\n");
        }
        if (hasMacd) {
            sb.append("input int    MACD_Fast = ").append(macdFast).append(";\n");
            sb.append("input int    MACD_Slow = ").append(macdSlow).append(";\n");
            sb.append("input int    MACD_Signal = ").append(macdSignal).append(";\n");
        }
        if (hasBollinger) {
            sb.append("input int    BB_Period = ").append(bbPeriod).append(";\n");
            sb.append("input double BB_Deviation = ").append(bbDeviation).append(";\n");
        }
        if (hasStochastic) {
            // Stochastic, ATR, CCI and ADX periods are fixed values here and are not read from the
            // description.
            sb.append("input int    Stoch_K = 14;\n");
            sb.append("input int    Stoch_D = 3;\n");
            sb.append("input int    Stoch_Slowing = 3;\n");
        }
        if (hasAtr) {
            sb.append("input int    ATR_Period = 14;\n");
        }
        if (hasCci) {
            sb.append("input int    CCI_Period = 20;\n");
        }
        if (hasAdx) {
            sb.append("input int    ADX_Period = 14;\n");
        }

        sb.append("\n");

        // OnInit
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("// INITIALIZATION\n");
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");
        sb.append("int OnInit() {\n");
        sb.append("    Print(\"EA Started on \" + Symbol() + \" \" + Period());\n");
        sb.append("    return INIT_SUCCEEDED;\n");
        sb.append("}\n\n");

        sb.append("void OnDeinit(const int reason) {\n");
        sb.append("    Print(\"EA Stopped. Reason: \" + IntegerToString(reason));\n");
        sb.append("}\n\n");

        // OnTick with real indicators
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("// MAIN TRADING LOGIC\n");
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");
        sb.append("void OnTick() {\n");
        sb.append("    // Skip if we already have an open position\n");
        // New trades are only considered while CountMyOrders finds no order of this EA on the
        // symbol.
        sb.append("    if (CountMyOrders() > 0) return;\n\n");

        // Calculate indicators
        sb.append("    // \u2500\u2500\u2500 Calculate Indicators \u2500\u2500\u2500\n");
        // The variable names declared in these blocks are the ones generateConditions writes into
        // its condition strings, so renaming one here means renaming it there too; shift 0 is the
        // current bar and 1 the previous one.
        if (hasMa) {
            sb.append("    double ma_current = iMA(Symbol(), 0, MA_Period, 0, MA_Method, PRICE_CLOSE, 0);\n");
            sb.append("    double ma_prev = iMA(Symbol(), 0, MA_Period, 0, MA_Method, PRICE_CLOSE, 1);\n\n");
        }
        if (hasRsi) {
            sb.append("    double rsi = iRSI(Symbol(), 0, RSI_Period, PRICE_CLOSE, 0);\n\n");
        }
        if (hasMacd) {
            sb.append("    double macd_main = iMACD(Symbol(), 0, MACD_Fast, MACD_Slow, MACD_Signal, PRICE_CLOSE, MODE_MAIN, 0);\n");
            sb.append("    double macd_signal = iMACD(Symbol(), 0, MACD_Fast, MACD_Slow, MACD_Signal, PRICE_CLOSE, MODE_SIGNAL, 0);\n");
            // The previous bar's main line is used by the crossover test, which compares it with
            // the current signal value.
            sb.append("    double macd_prev = iMACD(Symbol(), 0, MACD_Fast, MACD_Slow, MACD_Signal, PRICE_CLOSE, MODE_MAIN, 1);\n\n");
        }
        if (hasBollinger) {
            sb.append("    double bb_upper = iBands(Symbol(), 0, BB_Period, BB_Deviation, 0, PRICE_CLOSE, MODE_UPPER, 0);\n");
            sb.append("    double bb_lower = iBands(Symbol(), 0, BB_Period, BB_Deviation, 0, PRICE_CLOSE, MODE_LOWER, 0);\n");
            sb.append("    double bb_middle = iBands(Symbol(), 0, BB_Period, BB_Deviation, 0, PRICE_CLOSE, MODE_MAIN, 0);\n\n");
        }
        if (hasStochastic) {
            sb.append("    double stoch_k = iStochastic(Symbol(), 0, Stoch_K, Stoch_D, Stoch_Slowing, MODE_SMA, 0, MODE_MAIN, 0);\n");
            sb.append("    double stoch_d = iStochastic(Symbol(), 0, Stoch_K, Stoch_D, Stoch_Slowing, MODE_SMA, 0, MODE_SIGNAL, 0);\n\n");
        }
        if (hasAtr) {
            sb.append("    double atr = iATR(Symbol(), 0, ATR_Period, 0);\n\n");
        }
        if (hasCci) {
            sb.append("    double cci = iCCI(Symbol(), 0, CCI_Period, PRICE_TYPICAL, 0);\n\n");
        }
        if (hasAdx) {
            sb.append("    double adx = iADX(Symbol(), 0, ADX_Period, PRICE_CLOSE, MODE_MAIN, 0);\n");
            sb.append("    double plusDI = iADX(Symbol(), 0, ADX_Period, PRICE_CLOSE, MODE_PLUSDI, 0);\n");
            sb.append("    double minusDI = iADX(Symbol(), 0, ADX_Period, PRICE_CLOSE, MODE_MINUSDI, 0);\n\n");
        }

        // Generate trading logic based on detected indicators and conditions
        sb.append("    // \u2500\u2500\u2500 Trading Conditions \u2500\u2500\u2500\n");
        // Both flags start false and are reassigned by the lines generateConditions appends next.
        sb.append("    bool buySignal = false;\n");
        sb.append("    bool sellSignal = false;\n\n");

        // Must follow the indicator block because the appended conditions reference those
        // variables, and the fallback path declares its own MA variables at this point.
        generateConditions(sb, lower, hasMa, hasRsi, hasMacd, hasBollinger, 
                          hasStochastic, hasAtr, hasCci, hasAdx);

        // Execute trades
        sb.append("\n    // \u2500\u2500\u2500 Execute Trades \u2500\u2500\u2500\n");
        // On 3- and 5-digit quotes one pip is ten points: Digits 5 with Point 0.00001 gives
        // 0.0001, while Digits 4 uses Point as it is.
        sb.append("    double pipSize = (Digits == 3 || Digits == 5) ? Point * 10 : Point;\n");
        sb.append("    if (buySignal) {\n");
        // SL and TP are placed StopLoss and TakeProfit pips from the entry price: below and
        // above Ask for a buy, mirrored around Bid for a sell. For example, Ask 1.10000 with Point
        // 0.00001 (a pip of 0.0001) and StopLoss 50 gives an SL of 1.09500.
        sb.append("        double slPrice = Ask - StopLoss * pipSize;\n");
        sb.append("        double tpPrice = Ask + TakeProfit * pipSize;\n");
        // The 3 passed after the price is the slippage allowance; a positive ticket is treated as
        // success and anything else prints GetLastError().
        sb.append("        int ticket = OrderSend(Symbol(), OP_BUY, LotSize, Ask, 3,\n");
        sb.append("                               NormalizeDouble(slPrice, Digits),\n");
        sb.append("                               NormalizeDouble(tpPrice, Digits),\n");
        sb.append("                               \"BSL EA Buy\", MagicNumber);\n");
        sb.append("        if (ticket > 0) Print(\"BUY opened: #\" + IntegerToString(ticket));\n");
        sb.append("        else Print(\"BUY failed: Error \" + IntegerToString(GetLastError()));\n");
        sb.append("    }\n\n");

        sb.append("    if (sellSignal) {\n");
        sb.append("        double slPrice = Bid + StopLoss * pipSize;\n");
        sb.append("        double tpPrice = Bid - TakeProfit * pipSize;\n");
        sb.append("        int ticket = OrderSend(Symbol(), OP_SELL, LotSize, Bid, 3,\n");
        sb.append("                               NormalizeDouble(slPrice, Digits),\n");
        sb.append("                               NormalizeDouble(tpPrice, Digits),\n");
        sb.append("                               \"BSL EA Sell\", MagicNumber);\n");
        sb.append("        if (ticket > 0) Print(\"SELL opened: #\" + IntegerToString(ticket));\n");
        sb.append("        else Print(\"SELL failed: Error \" + IntegerToString(GetLastError()));\n");
        sb.append("    }\n");
        sb.append("}\n\n");

        // Helper: Count my orders
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("// HELPER FUNCTIONS\n");
        sb.append("// \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");
        // Walks positions from the last index down and counts only orders whose symbol and
        // MagicNumber match this EA, so manual trades and other EAs' orders are ignored.
        sb.append("int CountMyOrders() {\n");
        sb.append("    int count = 0;\n");
        sb.append("    for (int i = OrdersTotal() - 1; i >= 0; i--) {\n");
        sb.append("        if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n");
        sb.append("            if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n");
        sb.append("                count++;\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("    return count;\n");
        sb.append("}\n");

        return sb.toString();
    }

    /**
     * Adds exactly one string to each list per detected indicator, so the buy and sell lists
     * always have equal length, and joins each list with &&, meaning every detected indicator must
     * agree. hasAtr adds no condition, so an ATR-only description such as the ATR Breakout
     * template ends in the default crossover.
     */
    private void generateConditions(StringBuilder sb, String lower, 
            boolean hasMa, boolean hasRsi, boolean hasMacd, 
            boolean hasBollinger, boolean hasStoch, boolean hasAtr,
            boolean hasCci, boolean hasAdx) {
        
        // Build buy conditions
        List<String> buyConditions = new ArrayList<>();
        List<String> sellConditions = new ArrayList<>();

        if (hasMa) {
            // Any of these words switches from the slope test to a price test against the current
            // MA using the last closed bar's close; the word need not refer to the MA, so "RSI
            // below 30" also selects it.
            if (lower.contains("cross") || lower.contains("above") || lower.contains("below")) {
                buyConditions.add("Close[1] > ma_current");
                sellConditions.add("Close[1] < ma_current");
            } else {
                buyConditions.add("ma_prev < ma_current");
                sellConditions.add("ma_prev > ma_current");
            }
        }

        if (hasRsi) {
            buyConditions.add("rsi < RSI_Oversold");
            sellConditions.add("rsi > RSI_Overbought");
        }

        if (hasMacd) {
            // A crossover means the main line is above the signal now while the previous bar's
            // main line was below the current signal.
            buyConditions.add("macd_main > macd_signal && macd_prev < macd_signal");
            sellConditions.add("macd_main < macd_signal && macd_prev > macd_signal");
        }

        if (hasBollinger) {
            buyConditions.add("Close[1] <= bb_lower");
            sellConditions.add("Close[1] >= bb_upper");
        }

        if (hasStoch) {
            // Fixed 20 and 80 bands, with %K on the right side of %D for the direction.
            buyConditions.add("stoch_k < 20 && stoch_k > stoch_d");
            sellConditions.add("stoch_k > 80 && stoch_k < stoch_d");
        }

        if (hasCci) {
            buyConditions.add("cci < -100");
            sellConditions.add("cci > 100");
        }

        if (hasAdx) {
            // A trend filter of ADX above 25, with the dominant directional line choosing the
            // side.
            buyConditions.add("adx > 25 && plusDI > minusDI");
            sellConditions.add("adx > 25 && minusDI > plusDI");
        }

        // If no specific indicators, build a generic MA crossover
        if (buyConditions.isEmpty()) {
            // Reached only when none of MA, RSI, MACD, Bollinger, Stochastic, CCI or ADX was
            // found; it declares 10- and 20-period EMAs for the current and previous bar and uses
            // their crossover.
            sb.append("    // Default: Simple MA crossover strategy\n");
            sb.append("    double fastMA = iMA(Symbol(), 0, 10, 0, MODE_EMA, PRICE_CLOSE, 0);\n");
            sb.append("    double slowMA = iMA(Symbol(), 0, 20, 0, MODE_EMA, PRICE_CLOSE, 0);\n");
            sb.append("    double prevFast = iMA(Symbol(), 0, 10, 0, MODE_EMA, PRICE_CLOSE, 1);\n");
            sb.append("    double prevSlow = iMA(Symbol(), 0, 20, 0, MODE_EMA, PRICE_CLOSE, 1);\n");
            buyConditions.add("prevFast < prevSlow && fastMA > slowMA");
            sellConditions.add("prevFast > prevSlow && fastMA < slowMA");
        }

        // Write conditions
        sb.append("    buySignal = (");
        // The separator is written only before the second and later items, so there is no leading
        // &&; the fallback guarantees at least one item, so the output is never an empty pair of
        // parentheses. RSI plus Bollinger gives "buySignal = (rsi < RSI_Oversold" then a new line
        // "&& Close[1] <= bb_lower);".
        for (int i = 0; i < buyConditions.size(); i++) {
            if (i > 0) sb.append("\n                  && ");
            sb.append(buyConditions.get(i));
        }
        sb.append(");\n\n");

        sb.append("    sellSignal = (");
        for (int i = 0; i < sellConditions.size(); i++) {
            // The continuation indent is one space longer than the buy side because "sellSignal"
            // is one character longer than "buySignal".
            if (i > 0) sb.append("\n                   && ");
            sb.append(sellConditions.get(i));
        }
        sb.append(");\n");
    }

    /**
     * Detection is by substring on lowercased text, like the EA builder, but no numbers are read
     * from the description; periods and deviations are fixed.
     */
    private String generateIndicator(String description) {
        String lower = description.toLowerCase();
        StringBuilder code = new StringBuilder();

        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Generated Custom Indicator - BSL v2.0                             |\n");
        code.append("//| Description: ").append(truncate(description, 48)).append("\n");
        code.append("//+------------------------------------------------------------------+\n");
        code.append("#property copyright \"BSTrader AI\"\n");
        code.append("#property version   \"1.00\"\n");
        // The chart-window property is always written and the separate-window property is added
        // after it for oscillators, so oscillator output carries both lines.
        code.append("#property indicator_chart_window\n");
        
        boolean isOscillator = lower.contains("rsi") || lower.contains("macd") || 
                               lower.contains("stochastic") || lower.contains("cci") ||
                               lower.contains("oscillator") || lower.contains("momentum");
        if (isOscillator) {
            code.append("#property indicator_separate_window\n");
        }

        // The count is 3 for MACD or Bollinger and 1 otherwise, so the two checks below for 2 and
        // 3 buffers are always both true or both false.
        int buffers = lower.contains("macd") ? 3 : (lower.contains("bollinger") ? 3 : 1);
        code.append("#property indicator_buffers ").append(buffers).append("\n\n");

        // Input parameters
        if (lower.contains("period") || lower.contains("ma") || lower.contains("rsi")
                || !(lower.contains("macd") || lower.contains("bollinger"))) {
            // "macd" contains "ma", so any MACD description also declares Period1; the condition
            // also guarantees Period1 exists whenever the RSI or default MA branch below uses it.
            code.append("input int Period1 = 14;\n");
        }
        if (lower.contains("bollinger")) {
            code.append("input int BB_Period = 20;\n");
            code.append("input double BB_Dev = 2.0;\n");
        }
        code.append("\n");

        // Buffer declarations
        code.append("double Buffer1[];\n");
        // Buffer arrays are declared in the same order as the SetIndexBuffer indexes 0, 1 and 2
        // below.
        if (buffers >= 2) code.append("double Buffer2[];\n");
        if (buffers >= 3) code.append("double Buffer3[];\n");
        code.append("\n");

        // OnInit
        code.append("int OnInit() {\n");
        code.append("    SetIndexBuffer(0, Buffer1);\n");
        code.append("    SetIndexStyle(0, DRAW_LINE, STYLE_SOLID, 2, clrDodgerBlue);\n");
        if (buffers >= 2) {
            code.append("    SetIndexBuffer(1, Buffer2);\n");
            code.append("    SetIndexStyle(1, DRAW_LINE, STYLE_SOLID, 1, clrRed);\n");
        }
        if (buffers >= 3) {
            code.append("    SetIndexBuffer(2, Buffer3);\n");
            code.append("    SetIndexStyle(2, DRAW_LINE, STYLE_SOLID, 1, clrGreen);\n");
        }
        code.append("    IndicatorShortName(\"Custom Indicator\");\n");
        code.append("    return INIT_SUCCEEDED;\n");
        code.append("}\n\n");

        // OnCalculate
        code.append("int OnCalculate(const int rates_total, const int prev_calculated,\n");
        code.append("                const datetime &time[], const double &open[],\n");
        code.append("                const double &high[], const double &low[],\n");
        code.append("                const double &close[], const long &tick_volume[],\n");
        code.append("                const long &volume[], const int &spread[]) {\n\n");
        // After the first call, recalculation restarts one bar before prev_calculated so the
        // latest bar is refreshed; prev_calculated 500 gives start 499, and 0 starts from the
        // first bar.
        code.append("    int start = prev_calculated > 0 ? prev_calculated - 1 : 0;\n\n");
        code.append("    for (int i = start; i < rates_total; i++) {\n");

        // RSI is checked before MACD and Bollinger, so a description naming RSI and Bollinger
        // fills only Buffer1 with RSI even though three buffers and the band inputs are declared.
        if (lower.contains("rsi")) {
            // The shift rates_total - 1 - i treats i as counting from the oldest bar; with
            // rates_total 1000, i = 999 gives shift 0, the newest bar.
            code.append("        Buffer1[i] = iRSI(Symbol(), 0, Period1, PRICE_CLOSE, rates_total - 1 - i);\n");
        } else if (lower.contains("macd")) {
            code.append("        Buffer1[i] = iMACD(Symbol(), 0, 12, 26, 9, PRICE_CLOSE, MODE_MAIN, rates_total - 1 - i);\n");
            code.append("        Buffer2[i] = iMACD(Symbol(), 0, 12, 26, 9, PRICE_CLOSE, MODE_SIGNAL, rates_total - 1 - i);\n");
        } else if (lower.contains("bollinger")) {
            code.append("        Buffer1[i] = iBands(Symbol(), 0, BB_Period, BB_Dev, 0, PRICE_CLOSE, MODE_UPPER, rates_total - 1 - i);\n");
            code.append("        Buffer2[i] = iBands(Symbol(), 0, BB_Period, BB_Dev, 0, PRICE_CLOSE, MODE_MAIN, rates_total - 1 - i);\n");
            code.append("        Buffer3[i] = iBands(Symbol(), 0, BB_Period, BB_Dev, 0, PRICE_CLOSE, MODE_LOWER, rates_total - 1 - i);\n");
        } else {
            code.append("        // Default: Moving Average\n");
            code.append("        Buffer1[i] = iMA(Symbol(), 0, Period1, 0, MODE_SMA, PRICE_CLOSE, rates_total - 1 - i);\n");
        }

        code.append("    }\n\n");
        code.append("    return rates_total;\n");
        code.append("}\n");

        return code.toString();
    }

    /**
     * The description is only tested for "close all"; every other line of the output is fixed
     * text.
     */
    private String generateScript(String description) {
        StringBuilder code = new StringBuilder();

        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Generated Script - BSL v2.0                                       |\n");
        code.append("//+------------------------------------------------------------------+\n");
        code.append("#property copyright \"BSTrader AI\"\n\n");
        code.append("void OnTick() {\n");
        code.append("    Print(\"Account Balance: \" + DoubleToString(AccountBalance(), 2));\n");
        code.append("    Print(\"Account Equity: \" + DoubleToString(AccountEquity(), 2));\n");
        code.append("    Print(\"Open Orders: \" + IntegerToString(OrdersTotal()));\n\n");

        if (description.toLowerCase().contains("close all")) {
            code.append("    // Close all open orders\n");
            code.append("    for (int i = OrdersTotal() - 1; i >= 0; i--) {\n");
            code.append("        if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n");
            code.append("            if (OrderSymbol() == Symbol()) {\n");
            // Buy orders are closed at Bid and all other types at Ask, with a slippage of 3; only
            // the symbol is checked, so every order on it is closed regardless of magic number.
            code.append("                double price = OrderType() == OP_BUY ? Bid : Ask;\n");
            code.append("                OrderClose(OrderTicket(), OrderLots(), price, 3);\n");
            code.append("            }\n");
            code.append("        }\n");
            code.append("    }\n");
        }

        code.append("    Print(\"Script completed.\");\n");
        code.append("}\n");

        return code.toString();
    }

    /**
     * The description is not used; the output is always the single CalculateLotSize function.
     */
    private String generateLibrary(String description) {
        StringBuilder code = new StringBuilder();
        code.append("//+------------------------------------------------------------------+\n");
        code.append("//| Generated Library - BSL v2.0                                      |\n");
        code.append("//+------------------------------------------------------------------+\n\n");
        
        code.append("double CalculateLotSize(double riskPercent, double slPips) {\n");
        code.append("    double balance = AccountBalance();\n");
        code.append("    double riskAmount = balance * riskPercent / 100.0;\n");
        code.append("    double tickValue = MarketInfo(Symbol(), MODE_TICKVALUE);\n");
        // Replacing a non-positive tick value with 1 keeps the following division from using zero
        // or a negative divisor.
        code.append("    if (tickValue <= 0) tickValue = 1;\n");
        // With a balance of 10000 and riskPercent 2 the risk amount is 200; slPips 50 and
        // tickValue 1 then give 4 lots before rounding and clamping.
        code.append("    double lots = riskAmount / (slPips * tickValue);\n");
        code.append("    double minLot = MarketInfo(Symbol(), MODE_MINLOT);\n");
        code.append("    double maxLot = MarketInfo(Symbol(), MODE_MAXLOT);\n");
        code.append("    double lotStep = MarketInfo(Symbol(), MODE_LOTSTEP);\n");
        // Rounds down to a whole number of lot steps: 0.237 lots with a step of 0.01 gives 0.23,
        // which is then raised to the minimum or cut to the maximum if outside them.
        code.append("    lots = MathFloor(lots / lotStep) * lotStep;\n");
        code.append("    if (lots < minLot) lots = minLot;\n");
        code.append("    if (lots > maxLot) lots = maxLot;\n");
        code.append("    return lots;\n");
        code.append("}\n");

        return code.toString();
    }

    /**
     * A new menu is built on each click; choosing an item only fills the input and sets the type,
     * and the user still presses Generate.
     */
    private void showTemplates() {
        ContextMenu templateMenu = new ContextMenu();

        String[][] templates = {
            {"MA Crossover EA", "Buy when fast EMA crosses above slow EMA. Sell when fast EMA crosses below slow EMA. Use 0.1 lots, 50 pips stop loss, 100 pips take profit."},
            {"RSI Reversal EA", "Buy when RSI drops below 30. Sell when RSI rises above 70. Use 0.1 lots, 30 pips stop loss, 60 pips take profit."},
            {"Bollinger Bounce EA", "Buy when price touches lower Bollinger Band and RSI is below 30. Sell when price touches upper Bollinger Band and RSI is above 70. Use 0.1 lots, 40 pips stop loss, 80 pips take profit."},
            {"MACD Crossover EA", "Buy when MACD line crosses above signal line. Sell when MACD line crosses below signal line. Use 0.1 lots, 50 pips stop loss, 100 pips take profit."},
            {"Stochastic + ADX EA", "Buy when Stochastic is oversold and ADX shows trend. Sell when Stochastic is overbought and ADX shows trend. Use 0.1 lots, 40 pips stop loss, 80 pips take profit."},
            {"Multi-Indicator EA", "Buy when RSI is below 40, MACD crosses up, and price is above moving average. Sell when RSI is above 60, MACD crosses down, and price is below moving average. Use 0.1 lots, 50 pips stop loss, 100 pips take profit."},
            {"ATR Breakout EA", "Buy when price breaks above previous high and ATR is above average. Sell when price breaks below previous low and ATR is above average. Use 0.1 lots."},
            {"Custom RSI Indicator", "Create an RSI indicator with period 14"},
            {"Bollinger Bands Indicator", "Create a Bollinger Bands indicator with period 20 and deviation 2"},
            {"Close All Script", "Close all open orders on this symbol"}
        };

        // Of the ten entries, titles containing "Indicator" select the indicator type, the one
        // containing "Script" selects the script type, and the rest select the EA type; the check
        // order matters only if a title held both words.
        for (String[] template : templates) {
            MenuItem item = new MenuItem(template[0]);
            // The enhanced-for variable is effectively final, so each item's lambda keeps its own
            // pair of strings.
            item.setOnAction(e -> {
                inputArea.setText(template[1]);
                if (template[0].contains("Indicator")) {
                    strategyTypeCombo.setValue("Custom Indicator");
                } else if (template[0].contains("Script")) {
                    strategyTypeCombo.setValue("Script");
                } else {
                    strategyTypeCombo.setValue("Expert Advisor (Robot)");
                }
            });
            templateMenu.getItems().add(item);
        }

        // getScene() is null until the panel is attached to a scene, so this is only callable once
        // the panel is on screen, as it is from its own button.
        templateMenu.show(getScene().getWindow());
    }

    /**
     * Explains BSL code line by line and passes the result to the insert callback.
     */
    public void explainCode(String code) {
        // Null or blank input returns without calling the callback.
        if (code == null || code.trim().isEmpty()) return;

        StringBuilder explanation = new StringBuilder();
        explanation.append("// \u2550\u2550\u2550 Code Explanation \u2550\u2550\u2550\n\n");

        // Splitting on "\n" alone still handles "\r\n" text, because trim below removes the
        // trailing carriage return.
        String[] lines = code.split("\n");
        for (String line : lines) {
            String trimmed = line.trim();
            // Only lines whose trimmed text starts with // are skipped, so a call named in a
            // trailing comment or inside a block comment still produces a note.
            if (trimmed.isEmpty() || trimmed.startsWith("//")) continue;

            // Explain indicator calls
            if (trimmed.contains("iMA(")) {
                // The checks are separate ifs rather than else-ifs, so one line naming two calls
                // gets two notes, and a name repeated on several lines gets a note for each;
                // matching the name with "(" keeps this one from firing on iMACD(.
                explanation.append("// iMA() - Calculates Moving Average (SMA/EMA/SMMA/LWMA) on real candle data\n");
            }
            if (trimmed.contains("iRSI(")) {
                explanation.append("// iRSI() - Relative Strength Index (0-100), <30=oversold, >70=overbought\n");
            }
            if (trimmed.contains("iMACD(")) {
                explanation.append("// iMACD() - MACD histogram/signal line for trend momentum\n");
            }
            if (trimmed.contains("iBands(")) {
                explanation.append("// iBands() - Bollinger Bands (upper/middle/lower) for volatility\n");
            }
            if (trimmed.contains("iStochastic(")) {
                explanation.append("// iStochastic() - Stochastic oscillator %K/%D for overbought/oversold\n");
            }
            if (trimmed.contains("iATR(")) {
                explanation.append("// iATR() - Average True Range for volatility measurement\n");
            }
            if (trimmed.contains("iCCI(")) {
                explanation.append("// iCCI() - Commodity Channel Index for cycle detection\n");
            }
            if (trimmed.contains("iADX(")) {
                explanation.append("// iADX() - ADX with +DI/-DI for trend strength\n");
            }
            if (trimmed.contains("OrderSend(")) {
                explanation.append("// OrderSend() - Opens a trade (async, 5s timeout with optimistic ticket)\n");
            }
            if (trimmed.contains("OrderClose(")) {
                explanation.append("// OrderClose() - Closes a trade by ticket number\n");
            }
            if (trimmed.contains("OrderSelect(")) {
                explanation.append("// OrderSelect() - Selects an order for reading its properties\n");
            }
            if (trimmed.contains("OrderModify(")) {
                explanation.append("// OrderModify() - Modifies SL/TP of an open order (fire-and-forget)\n");
            }
        }

        // The notes carry no link to the lines they came from; the full input follows them
        // unchanged.
        explanation.append("\n// \u2550\u2550\u2550 Original Code \u2550\u2550\u2550\n");
        explanation.append(code);

        // Hand the explanation to the insert callback
        if (onInsertCode != null) {
            onInsertCode.accept(explanation.toString());
        }
    }

    /**
     * Suggests improvements for the given BSL code.
     */
    public void optimizeCode(String code) {
        // Each check is a raw, case-sensitive substring test, and the suggestion numbers are
        // fixed, so skipped checks leave gaps; code that uses only NormalizeDouble and
        // GetLastError gets suggestions 1, 4 or 5 onward but never 2 or 3.
        if (code == null || code.trim().isEmpty()) return;

        StringBuilder optimized = new StringBuilder();
        optimized.append("// \u2550\u2550\u2550 Optimization Suggestions \u2550\u2550\u2550\n\n");

        // Check for common issues
        if (!code.contains("Bars") && !code.contains("rates_total")) {
            // Any occurrence of "Bars" or "rates_total", including inside a longer name or a
            // comment, counts as an existing bar check.
            optimized.append("// 1. Add bar check to avoid processing every tick:\n");
            optimized.append("//    static int lastBars = 0;\n");
            optimized.append("//    if (Bars == lastBars) return; lastBars = Bars;\n\n");
        }

        if (!code.contains("NormalizeDouble")) {
            optimized.append("// 2. Use NormalizeDouble() for all price calculations\n\n");
        }

        if (!code.contains("GetLastError")) {
            optimized.append("// 3. Add error handling: if (ticket < 0) Print(GetLastError());\n\n");
        }

        // The reverse loop is recognised only by this exact spacing, so "i>=0; i--" still triggers
        // the suggestion.
        if (code.contains("OrdersTotal()") && !code.contains("i >= 0; i--")) {
            optimized.append("// 4. Loop orders in REVERSE: for(int i=OrdersTotal()-1; i>=0; i--)\n\n");
        }

        // Both spellings count as already identifying the EA's orders.
        if (!code.contains("MagicNumber") && !code.contains("magicNumber")) {
            optimized.append("// 5. Use MagicNumber to identify your EA's orders\n\n");
        }

        if (!code.contains("IsTradeAllowed")) {
            optimized.append("// 6. Check IsTradeAllowed() before trading\n\n");
        }

        // Only raised when the code reads the balance but never mentions free margin.
        if (code.contains("AccountBalance()") && !code.contains("AccountFreeMargin()")) {
            optimized.append("// 7. Check AccountFreeMargin() before opening new trades\n\n");
        }

        optimized.append("// \u2550\u2550\u2550 Original Code \u2550\u2550\u2550\n");
        optimized.append(code);

        if (onInsertCode != null) {
            onInsertCode.accept(optimized.toString());
        }
    }

    /**
     * Returns the first number that follows any keyword (after optional spaces and a ":" or "="),
     * scanning the text left to right; "lot=0.2" gives 0.2 and "stop loss: 30" gives 30. The
     * captured form is digits with an optional dot and fraction, so "50." parses as 50.0 and a
     * minus sign is never captured.
     */
    private double extractNumber(String text, String keywords, double defaultValue) {
        try {
            // The keywords are inserted unescaped, so their | characters act as regex alternation
            // and any other metacharacter would too; the pattern is compiled anew on every call.
            Pattern pattern = Pattern.compile(
                    "(?:" + keywords + ")\\s*[:=]?\\s*(\\d+\\.?\\d*)",
                    Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return Double.parseDouble(matcher.group(1));
            }
            // The second pass wants the number directly before the keyword, with only whitespace
            // or a pips or points unit between. For "0.1 lots" with keyword "lot", the first pass fails because "s" follows
            // "lot", and this pass returns 0.1.
            Pattern patternAlt = Pattern.compile(
                    "(\\d+\\.?\\d*)\\s*(?:(?:pips?|points?)\\s*)?(?:" + keywords + ")",
                    Pattern.CASE_INSENSITIVE
            );
            Matcher matcherAlt = patternAlt.matcher(text);
            if (matcherAlt.find()) {
                return Double.parseDouble(matcherAlt.group(1));
            }
        } catch (Exception e) {
            // Fall back to the default value
        }
        // Reached when neither pass matches or any exception occurred, such as a keywords string
        // that is not a valid regex.
        return defaultValue;
    }

    private String truncate(String s, int max) {
        // A string of length max or less is returned as is; a 60-character description with max 50
        // becomes 50 characters plus "...", 53 in all.
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    private void showAlert(String message) {
        // showAndWait blocks the calling handler until the dialog is closed, so generateCode
        // returns only after the user dismisses it; a null header text removes the header line.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Lets an enclosing view move keyboard focus straight into the description area.
     */
    public void focus() {
        if (inputArea != null) {
            inputArea.requestFocus();
        }
    }
}
