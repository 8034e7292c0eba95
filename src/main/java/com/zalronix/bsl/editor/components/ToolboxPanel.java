/*
 * Builds a JavaFX side panel with a "Toolbox" header above a tree of MQL4 code snippets grouped
 * into six categories, and hands a snippet's source text to the constructor's callback when its
 * row is double-clicked. Each leaf row is made by createSnippetItem, which stores the code string
 * as the user data of an empty Label set as the row's graphic. The click handler later reads that
 * user data back from the selected row. The text of every snippet is a fixed string returned by
 * one of the private getters, and initializeUI calls each getter once while building the tree.
 */
package com.zalronix.bsl.editor.components;

import java.util.function.Consumer;

import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Toolbox palette of MQL4 code snippets.
 * Features:
 * - Tree view organized by category
 * - Double-click on a snippet inserts its code
 */
public class ToolboxPanel extends VBox {

    /**
     * Read both while building the tree and inside the click handler, which asks it for the
     * selected item at the moment of the click.
     */
    private TreeView<String> treeView;
    /**
     * Receives the snippet source on a double-click; a null value is accepted and makes
     * double-clicks do nothing, because of the check in the handler.
     */
    private Consumer<String> onInsertCode;

    /**
     * The callback is stored before initializeUI runs, and the handler reads the field only when a
     * click happens.
     */
    public ToolboxPanel(Consumer<String> onInsertCode) {
        this.onInsertCode = onInsertCode;
        initializeUI();
    }

    /**
     * Called only from the constructor; a second call would append another header and tree to this
     * VBox's children.
     */
    private void initializeUI() {
        Label header = new Label("Toolbox");
        header.setStyle("-fx-font-weight: bold; -fx-padding: 5;");

        treeView = new TreeView<>();
        // With the root hidden, the six category rows appear as the top level.
        treeView.setShowRoot(false);
        // Lets the tree take all the vertical space left below the header in this VBox.
        VBox.setVgrow(treeView, Priority.ALWAYS);

        // Create root
        TreeItem<String> root = new TreeItem<>("Toolbox");

        // Trading Functions
        TreeItem<String> tradingItem = new TreeItem<>("Trading Functions");
        // The order of the items in each addAll is the order in which the rows are listed under
        // their category.
        tradingItem.getChildren().addAll(
                createSnippetItem("Order Send (Buy)", getOrderSendBuySnippet()),
                createSnippetItem("Order Send (Sell)", getOrderSendSellSnippet()),
                createSnippetItem("Order Close", getOrderCloseSnippet()),
                createSnippetItem("Order Modify", getOrderModifySnippet()),
                createSnippetItem("Order Loop", getOrderLoopSnippet())
        );

        // Indicator Functions
        TreeItem<String> indicatorItem = new TreeItem<>("Indicator Functions");
        indicatorItem.getChildren().addAll(
                createSnippetItem("Moving Average (iMA)", getMASnippet()),
                createSnippetItem("RSI (iRSI)", getRSISnippet()),
                createSnippetItem("MACD (iMACD)", getMACDSnippet()),
                createSnippetItem("Stochastic", getStochasticSnippet()),
                createSnippetItem("Bollinger Bands", getBollingerSnippet()),
                createSnippetItem("ATR", getATRSnippet())
        );

        // Event Handlers
        TreeItem<String> eventItem = new TreeItem<>("Event Handlers");
        eventItem.getChildren().addAll(
                createSnippetItem("OnInit()", getOnInitSnippet()),
                createSnippetItem("OnDeinit()", getOnDeinitSnippet()),
                createSnippetItem("OnTick()", getOnTickSnippet()),
                createSnippetItem("OnTimer()", getOnTimerSnippet()),
                createSnippetItem("OnCalculate()", getOnCalculateSnippet()),
                createSnippetItem("OnStart()", getOnStartSnippet())
        );

        // Control Flow
        TreeItem<String> controlItem = new TreeItem<>("Control Flow");
        controlItem.getChildren().addAll(
                createSnippetItem("If-Else", getIfElseSnippet()),
                createSnippetItem("For Loop", getForLoopSnippet()),
                createSnippetItem("While Loop", getWhileLoopSnippet()),
                createSnippetItem("Switch-Case", getSwitchSnippet())
        );

        // Utility Functions
        TreeItem<String> utilityItem = new TreeItem<>("Utility Functions");
        utilityItem.getChildren().addAll(
                createSnippetItem("Print Message", getPrintSnippet()),
                createSnippetItem("Alert", getAlertSnippet()),
                createSnippetItem("Comment", getCommentSnippet()),
                createSnippetItem("NormalizeDouble", getNormalizeSnippet())
        );

        // Common Patterns
        TreeItem<String> patternsItem = new TreeItem<>("Common Patterns");
        patternsItem.getChildren().addAll(
                createSnippetItem("MA Crossover", getMACrossoverPattern()),
                createSnippetItem("RSI Overbought/Oversold", getRSIPattern()),
                createSnippetItem("Trailing Stop", getTrailingStopPattern()),
                createSnippetItem("Break Even", getBreakEvenPattern()),
                createSnippetItem("Lot Size Calculator", getLotSizePattern())
        );

        // These six categories are the only non-leaf rows besides the hidden root, and the click
        // handler relies on that to tell categories from snippets.
        root.getChildren().addAll(tradingItem, indicatorItem, eventItem,
                controlItem, utilityItem, patternsItem);
        // Only Trading and Indicator Functions start open; the other four categories show
        // collapsed until the user expands them.
        root.setExpanded(true);
        tradingItem.setExpanded(true);
        indicatorItem.setExpanded(true);

        treeView.setRoot(root);

        // Enable double-click insertion
        treeView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
                // Every leaf in this tree comes from createSnippetItem, so its graphic is the
                // Label whose user data holds a String, which makes the cast valid.
                if (selected != null && selected.isLeaf()) {
                    String code = (String) selected.getGraphic().getUserData();
                    // The getters all return string literals, so code is non-null for these rows;
                    // the callback check is what matters when null was passed to the constructor.
                    if (code != null && onInsertCode != null) {
                        onInsertCode.accept(code);
                    }
                }
            }
        });

        // The header is added first so that it sits above the tree.
        getChildren().addAll(header, treeView);
        setStyle("-fx-background-color: #f8f8f8;");
    }

    /**
     * TreeItem<String> holds only the display name, so the code travels on a blank Label graphic
     * that shows nothing beside the name. The item has no children, so it counts as a leaf.
     */
    private TreeItem<String> createSnippetItem(String name, String code) {
        TreeItem<String> item = new TreeItem<>(name);
        Label graphic = new Label();
        graphic.setUserData(code);
        item.setGraphic(graphic);
        return item;
    }

    // ========== TRADING SNIPPETS ==========

    private String getOrderSendBuySnippet() {
        // Opens a buy at Ask with a slippage of 3, a stop StopLoss points below and a target
        // TakeProfit points above. LotSize, StopLoss, TakeProfit and MagicNumber must be declared
        // in the program it is pasted into, and a negative ticket means the order failed.
        return "int ticket = OrderSend(Symbol(), OP_BUY, LotSize, Ask, 3,\n" +
               "                       Ask - StopLoss * Point,\n" +
               "                       Ask + TakeProfit * Point,\n" +
               "                       \"Buy Order\", MagicNumber);\n" +
               "if (ticket < 0) {\n" +
               "    Print(\"OrderSend failed: \", GetLastError());\n" +
               "}\n";
    }

    private String getOrderSendSellSnippet() {
        // Mirror of the buy snippet: it opens at Bid, puts the stop above the price and the target
        // below it.
        return "int ticket = OrderSend(Symbol(), OP_SELL, LotSize, Bid, 3,\n" +
               "                       Bid + StopLoss * Point,\n" +
               "                       Bid - TakeProfit * Point,\n" +
               "                       \"Sell Order\", MagicNumber);\n" +
               "if (ticket < 0) {\n" +
               "    Print(\"OrderSend failed: \", GetLastError());\n" +
               "}\n";
    }

    private String getOrderCloseSnippet() {
        // Expects a ticket variable in scope. A buy is closed at Bid and anything else at Ask,
        // which is how the two order sides are exited.
        return "if (OrderSelect(ticket, SELECT_BY_TICKET)) {\n" +
               "    double closePrice = OrderType() == OP_BUY ? Bid : Ask;\n" +
               "    if (!OrderClose(OrderTicket(), OrderLots(), closePrice, 3)) {\n" +
               "        Print(\"OrderClose failed: \", GetLastError());\n" +
               "    }\n" +
               "}\n";
    }

    private String getOrderModifySnippet() {
        // The fixed offsets put the stop below the open price and the target above it, which suits
        // a buy. For example, an open price of 1.10000 with Point 0.00001 gives a stop at 1.09950
        // and a target at 1.10100.
        return "if (OrderSelect(ticket, SELECT_BY_TICKET)) {\n" +
               "    double newSL = OrderOpenPrice() - 50 * Point;\n" +
               "    double newTP = OrderOpenPrice() + 100 * Point;\n" +
               "    if (!OrderModify(OrderTicket(), OrderOpenPrice(), newSL, newTP, 0)) {\n" +
               "        Print(\"OrderModify failed: \", GetLastError());\n" +
               "    }\n" +
               "}\n";
    }

    private String getOrderLoopSnippet() {
        // Counting down from OrdersTotal() - 1 keeps positions that have not been visited yet at
        // the same index if the body closes an order. The symbol and magic-number check limits the
        // body to this program's own orders.
        return "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            // Process order\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    // ========== INDICATOR SNIPPETS ==========

    private String getMASnippet() {
        // MA_Period must be defined by the user; the final 0 is the shift, meaning the current
        // bar.
        return "double ma = iMA(Symbol(), Period(), MA_Period, 0, MODE_SMA, PRICE_CLOSE, 0);\n";
    }

    private String getRSISnippet() {
        return "double rsi = iRSI(Symbol(), Period(), RSI_Period, PRICE_CLOSE, 0);\n";
    }

    private String getMACDSnippet() {
        // Both calls use 12, 26 and 9 as the fast, slow and signal periods and differ only in the
        // line they read.
        return "double macdMain = iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, MODE_MAIN, 0);\n" +
               "double macdSignal = iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, MODE_SIGNAL, 0);\n";
    }

    private String getStochasticSnippet() {
        // Three calls here and in the Bollinger snippet share their parameters and differ only in
        // the line constant that selects which value comes back.
        return "double stochMain = iStochastic(Symbol(), Period(), 5, 3, 3, MODE_SMA, 0, MODE_MAIN, 0);\n" +
               "double stochSignal = iStochastic(Symbol(), Period(), 5, 3, 3, MODE_SMA, 0, MODE_SIGNAL, 0);\n";
    }

    private String getBollingerSnippet() {
        // Uses a 20-bar band at 2.0 deviations, read as the upper, middle and lower lines.
        return "double bbUpper = iBands(Symbol(), Period(), 20, 2.0, 0, PRICE_CLOSE, MODE_UPPER, 0);\n" +
               "double bbMiddle = iBands(Symbol(), Period(), 20, 2.0, 0, PRICE_CLOSE, MODE_MAIN, 0);\n" +
               "double bbLower = iBands(Symbol(), Period(), 20, 2.0, 0, PRICE_CLOSE, MODE_LOWER, 0);\n";
    }

    private String getATRSnippet() {
        return "double atr = iATR(Symbol(), Period(), 14, 0);\n";
    }

    // ========== EVENT HANDLER SNIPPETS ==========

    private String getOnInitSnippet() {
        return "void OnInit() {\n" +
               "    // Initialization code\n" +
               "    Print(\"EA initialized on \", Symbol());\n" +
               "}\n";
    }

    private String getOnDeinitSnippet() {
        return "void OnDeinit(const int reason) {\n" +
               "    // Cleanup code\n" +
               "    Print(\"EA stopped. Reason: \", reason);\n" +
               "}\n";
    }

    private String getOnTickSnippet() {
        // lastBar is static, so it keeps its value across ticks. The inner block runs once per new
        // bar, and on the first tick because lastBar starts at 0.
        return "void OnTick() {\n" +
               "    // Check for new bar\n" +
               "    static datetime lastBar = 0;\n" +
               "    if (Time[0] != lastBar) {\n" +
               "        lastBar = Time[0];\n" +
               "        // New bar logic\n" +
               "    }\n" +
               "}\n";
    }

    private String getOnTimerSnippet() {
        return "void OnTimer() {\n" +
               "    // Timer event code\n" +
               "}\n";
    }

    private String getOnCalculateSnippet() {
        // On the first call prev_calculated is 0 and the loop covers every bar. Afterwards it
        // restarts at the last bar already processed, so with rates_total 1000 and prev_calculated
        // 1000 only bar 999 is recomputed. Returning rates_total supplies the next call's
        // prev_calculated.
        return "int OnCalculate(const int rates_total,\n" +
               "                const int prev_calculated,\n" +
               "                const datetime &time[],\n" +
               "                const double &open[],\n" +
               "                const double &high[],\n" +
               "                const double &low[],\n" +
               "                const double &close[],\n" +
               "                const long &tick_volume[],\n" +
               "                const long &volume[],\n" +
               "                const int &spread[]) {\n" +
               "    \n" +
               "    int start = prev_calculated > 0 ? prev_calculated - 1 : 0;\n" +
               "    \n" +
               "    for (int i = start; i < rates_total; i++) {\n" +
               "        // Calculation logic\n" +
               "    }\n" +
               "    \n" +
               "    return rates_total;\n" +
               "}\n";
    }

    private String getOnStartSnippet() {
        return "void OnStart() {\n" +
               "    // Script code\n" +
               "    Print(\"Script started\");\n" +
               "}\n";
    }

    // ========== CONTROL FLOW SNIPPETS ==========

    private String getIfElseSnippet() {
        return "if (condition) {\n" +
               "    // True branch\n" +
               "} else {\n" +
               "    // False branch\n" +
               "}\n";
    }

    private String getForLoopSnippet() {
        return "for (int i = 0; i < count; i++) {\n" +
               "    // Loop body\n" +
               "}\n";
    }

    private String getWhileLoopSnippet() {
        return "while (condition) {\n" +
               "    // Loop body\n" +
               "}\n";
    }

    private String getSwitchSnippet() {
        // Each case ends in break so that control does not fall through into the next label.
        return "switch (value) {\n" +
               "    case 1:\n" +
               "        // Case 1\n" +
               "        break;\n" +
               "    case 2:\n" +
               "        // Case 2\n" +
               "        break;\n" +
               "    default:\n" +
               "        // Default case\n" +
               "        break;\n" +
               "}\n";
    }

    // ========== UTILITY SNIPPETS ==========

    private String getPrintSnippet() {
        return "Print(\"Message: \", value);\n";
    }

    private String getAlertSnippet() {
        return "Alert(\"Alert message!\");\n";
    }

    private String getCommentSnippet() {
        // The doubled backslashes in Java leave the escape sequence \n in the inserted MQL4 text,
        // where it becomes a line break, so Comment shows three lines on the chart.
        return "Comment(\"Line 1\\nLine 2\\nLine 3\");\n";
    }

    private String getNormalizeSnippet() {
        // Rounds value to the symbol's number of price decimals, given by Digits.
        return "double normalizedValue = NormalizeDouble(value, Digits);\n";
    }

    // ========== COMMON PATTERNS ==========

    private String getMACrossoverPattern() {
        // A cross needs the previous bar on one side and the current bar on the other. For
        // example, a previous fast value of 1.1000 below a slow value of 1.1005, followed by a
        // current fast value of 1.1010 above a slow value of 1.1008, hits the buy branch. Equal
        // values on either bar match neither branch.
        return "// MA Crossover Pattern\n" +
               "double fastMA_current = iMA(Symbol(), Period(), FastPeriod, 0, MODE_SMA, PRICE_CLOSE, 0);\n" +
               "double fastMA_previous = iMA(Symbol(), Period(), FastPeriod, 0, MODE_SMA, PRICE_CLOSE, 1);\n" +
               "double slowMA_current = iMA(Symbol(), Period(), SlowPeriod, 0, MODE_SMA, PRICE_CLOSE, 0);\n" +
               "double slowMA_previous = iMA(Symbol(), Period(), SlowPeriod, 0, MODE_SMA, PRICE_CLOSE, 1);\n" +
               "\n" +
               "// Buy signal: Fast MA crosses above Slow MA\n" +
               "if (fastMA_previous < slowMA_previous && fastMA_current > slowMA_current) {\n" +
               "    // Buy\n" +
               "}\n" +
               "\n" +
               "// Sell signal: Fast MA crosses below Slow MA\n" +
               "if (fastMA_previous > slowMA_previous && fastMA_current < slowMA_current) {\n" +
               "    // Sell\n" +
               "}\n";
    }

    private String getRSIPattern() {
        // Uses a fixed 14 period and fixed 70 and 30 thresholds; readings between them, and
        // readings of exactly 70 or 30, trigger nothing.
        return "// RSI Overbought/Oversold Pattern\n" +
               "double rsi = iRSI(Symbol(), Period(), 14, PRICE_CLOSE, 0);\n" +
               "\n" +
               "// Overbought (potential sell)\n" +
               "if (rsi > 70) {\n" +
               "    // Consider sell\n" +
               "}\n" +
               "\n" +
               "// Oversold (potential buy)\n" +
               "if (rsi < 30) {\n" +
               "    // Consider buy\n" +
               "}\n";
    }

    private String getTrailingStopPattern() {
        // For buys, Bid 1.20500 with TrailingStop 300 and Point 0.00001 gives a new stop of
        // 1.20200. It is applied only if that is more than one Point above the current stop, so
        // the stop only ratchets up. A stop of 0 always passes that test. Sells need the explicit
        // == 0 case, because 0 is never above the new stop.
        return "// Trailing Stop Pattern\n" +
               "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            \n" +
               "            if (OrderType() == OP_BUY) {\n" +
               "                double newSL = Bid - TrailingStop * Point;\n" +
               "                if (newSL > OrderStopLoss() + Point) {\n" +
               "                    OrderModify(OrderTicket(), OrderOpenPrice(), newSL, OrderTakeProfit(), 0);\n" +
               "                }\n" +
               "            }\n" +
               "            \n" +
               "            if (OrderType() == OP_SELL) {\n" +
               "                double newSL = Ask + TrailingStop * Point;\n" +
               "                if (newSL < OrderStopLoss() - Point || OrderStopLoss() == 0) {\n" +
               "                    OrderModify(OrderTicket(), OrderOpenPrice(), newSL, OrderTakeProfit(), 0);\n" +
               "                }\n" +
               "            }\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    private String getBreakEvenPattern() {
        // Once profit reaches BreakEvenPips points, the stop moves one Point past the open price.
        // For example, a buy opened at 1.10000 with BreakEvenPips 200 triggers at Bid 1.10200 and
        // sets the stop to 1.10001. The stop-versus-open check stops later ticks from modifying it
        // again.
        return "// Break Even Pattern\n" +
               "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            \n" +
               "            if (OrderType() == OP_BUY) {\n" +
               "                if (Bid - OrderOpenPrice() >= BreakEvenPips * Point) {\n" +
               "                    if (OrderStopLoss() < OrderOpenPrice()) {\n" +
               "                        OrderModify(OrderTicket(), OrderOpenPrice(), OrderOpenPrice() + Point, OrderTakeProfit(), 0);\n" +
               "                    }\n" +
               "                }\n" +
               "            }\n" +
               "            \n" +
               "            if (OrderType() == OP_SELL) {\n" +
               "                if (OrderOpenPrice() - Ask >= BreakEvenPips * Point) {\n" +
               "                    if (OrderStopLoss() > OrderOpenPrice() || OrderStopLoss() == 0) {\n" +
               "                        OrderModify(OrderTicket(), OrderOpenPrice(), OrderOpenPrice() - Point, OrderTakeProfit(), 0);\n" +
               "                    }\n" +
               "                }\n" +
               "            }\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    private String getLotSizePattern() {
        // Risk money divided by stop distance times tick value gives raw lots. For example, a
        // balance of 10000 at 2% risks 200; with a tick value of 1 and a 300-pip stop that is
        // 0.6667 lots, floored to 0.66 with a 0.01 step. The result is then clamped between the
        // minimum and maximum lot and rounded to 2 decimals.
        return "// Lot Size Calculator (Risk-based)\n" +
               "double CalculateLotSize(double riskPercent, double stopLossPips) {\n" +
               "    double accountBalance = AccountBalance();\n" +
               "    double riskAmount = accountBalance * riskPercent / 100.0;\n" +
               "    double pipValue = MarketInfo(Symbol(), MODE_TICKVALUE);\n" +
               "    double lotSize = riskAmount / (stopLossPips * pipValue);\n" +
               "    \n" +
               "    // Normalize to broker's lot step\n" +
               "    double minLot = MarketInfo(Symbol(), MODE_MINLOT);\n" +
               "    double maxLot = MarketInfo(Symbol(), MODE_MAXLOT);\n" +
               "    double lotStep = MarketInfo(Symbol(), MODE_LOTSTEP);\n" +
               "    \n" +
               "    lotSize = MathFloor(lotSize / lotStep) * lotStep;\n" +
               "    lotSize = MathMax(minLot, MathMin(maxLot, lotSize));\n" +
               "    \n" +
               "    return NormalizeDouble(lotSize, 2);\n" +
               "}\n";
    }
}
