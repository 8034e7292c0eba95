/*
 * Each test runs MQL4ToBSLConverter or MQL5ToBSLConverter on a short MQL source and checks the
 * result. Exact BSL fragments fix how a construct is rewritten, and assertCompiles passes the
 * whole output through BSLLexer and BSLParser without running it. detectFileType is also checked
 * against the two sample programs.
 */
package com.zalronix.bsl;

import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.editor.MQL4ToBSLConverter;
import com.zalronix.bsl.editor.MQL5ToBSLConverter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** MQL4 and MQL5 sources convert to BSL that the editor's compile step accepts. */
class MQLConverterTest {

    /**
     * An expert with extern inputs, iMA calls, OrderSend and the start() entry point;
     * detectFileType must report it as "expert".
     */
    private static final String MQ4 =
        "#property copyright \"Test\"\n" +
        "#property strict\n" +
        "extern int FastMA = 12;\n" +
        "extern double Lots = 0.1;\n" +
        "int start() {\n" +
        "   double fast = iMA(NULL, 0, FastMA, 0, MODE_EMA, PRICE_CLOSE, 0);\n" +
        "   double slow = iMA(NULL, 0, 26, 0, MODE_EMA, PRICE_CLOSE, 0);\n" +
        "   if (OrdersTotal() == 0 && fast > slow) {\n" +
        "      int ticket = OrderSend(Symbol(), OP_BUY, Lots, Ask, 3, Ask - 50 * Point, 0, \"ma\", 1, 0, clrGreen);\n" +
        "      if (ticket < 0) Print(\"OrderSend failed: \", GetLastError());\n" +
        "   }\n" +
        "   return(0);\n" +
        "}\n";

    /**
     * An indicator with an #include, a dynamic buffer array and the full OnCalculate signature,
     * including const and reference array parameters. The converted code must still parse.
     */
    private static final String MQ5 =
        "#property indicator_separate_window\n" +
        "#property indicator_buffers 1\n" +
        "#property indicator_plots 1\n" +
        "#property indicator_color1 clrDodgerBlue\n" +
        "#include <Indicators\\Oscilators.mqh>\n" +
        "input int InpPeriod = 14;\n" +
        "double Buf[];\n" +
        "int OnInit() {\n" +
        "   SetIndexBuffer(0, Buf, INDICATOR_DATA);\n" +
        "   PlotIndexSetInteger(0, PLOT_DRAW_TYPE, DRAW_LINE);\n" +
        "   return(INIT_SUCCEEDED);\n" +
        "}\n" +
        "int OnCalculate(const int rates_total, const int prev_calculated, const datetime &time[],\n" +
        "                const double &open[], const double &high[], const double &low[], const double &close[],\n" +
        "                const long &tick_volume[], const long &volume[], const int &spread[]) {\n" +
        "   for (int i = MathMax(prev_calculated - 1, 0); i < rates_total; i++)\n" +
        "      Buf[i] = (high[i] - low[i]) / _Point;\n" +
        "   return(rates_total);\n" +
        "}\n";

    /**
     * On failure the message shows the lexer or parser errors followed by the whole converted
     * text. Only lexing and parsing are checked, not behaviour.
     */
    private static void assertCompiles(String bsl) {
        BSLLexer lexer = new BSLLexer(bsl);
        var tokens = lexer.tokenize();
        assertFalse(lexer.hasErrors(), () -> lexer.getErrors() + "\n" + bsl);
        BSLParser parser = new BSLParser(tokens, "converted.bsl");
        parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors() + "\n" + bsl);
    }

    @Test
    void mq4ExpertConvertsToBslThatCompiles() {
        assertEquals("expert", MQL4ToBSLConverter.detectFileType(MQ4));
        assertCompiles(MQL4ToBSLConverter.convert(MQ4));
    }

    @Test
    void mq5IndicatorConvertsToBslThatCompiles() {
        assertEquals("indicator", MQL5ToBSLConverter.detectFileType(MQ5));
        assertCompiles(MQL5ToBSLConverter.convert(MQ5));
    }

    /** Enum items with comments and a class whose method holds an else-if keep all their members. */
    @Test
    void enumsAndClassesKeepTheirMembers() {
        // FAST and SLOW take the values 0 and 1 in order, so "#define SLOW 1" shows that the //
        // comment after FAST did not swallow the next item.
        String types =
            "enum Mode { FAST, // quick\n" +
            "            SLOW };\n" +
            "class CCounter {\n" +
            "public:\n" +
            "   int Step(int x) {\n" +
            "      if (x > 1) { return 1; }\n" +
            "      else if (x < 0) { return 2; }\n" +
            "      return 0;\n" +
            "   }\n" +
            "   int m_total;\n" +
            "};\n";
        // Both converters get the same input and must produce the same three fragments: the enum
        // item as a define, the method as a free function named with the class name, an underscore
        // and the method name, and the field after the else-if method still in place.
        for (String bsl : new String[] {MQL4ToBSLConverter.convert(types), MQL5ToBSLConverter.convert(types)}) {
            assertTrue(bsl.contains("#define SLOW 1"), bsl);
            assertTrue(bsl.contains("int CCounter_Step(int x) {"), bsl);
            assertTrue(bsl.contains("int m_total;"), bsl);
            assertCompiles(bsl);
        }
    }

    /** A trade call with volume, symbol, price and stops passes each to its own order slot. */
    @Test
    void tradeCallKeepsItsArguments() {
        String bsl = MQL5ToBSLConverter.convert(
            "#include <Trade\\Trade.mqh>\nCTrade trade;\nvoid OnTick() {\n   trade.Buy(0.1, _Symbol, 1.1, 1.0, 1.2);\n}\n");
        // Buy's volume 0.1 goes to the third slot and its price 1.1 to the fourth. Its stops 1.0
        // and 1.2 go to the sixth and seventh slots, 3 is fixed in the fifth, and _Symbol becomes
        // Symbol().
        assertTrue(bsl.contains("OrderSend(Symbol(), OP_BUY, 0.1, 1.1, 3, 1.0, 1.2, \"\", 0);"), bsl);
        assertCompiles(bsl);
    }

    /** Copying a MACD signal line over three bars reads that line at each of the three shifts. */
    @Test
    void copyBufferReadsItsLineForEachElement() {
        String bsl = MQL5ToBSLConverter.convert("double sig[];\nint h = iMACD(_Symbol, PERIOD_CURRENT, 12, 26, 9, PRICE_CLOSE);\n" +
            "void OnTick() {\n   if (CopyBuffer(h, 1, 0, 3, sig) < 3) return;\n}\n");
        assertTrue(bsl.contains("ArrayResize(sig, 3); for (int _k = 0; _k < 3; _k++) sig[_k] = " +
            "iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, 1, 0 + _k);"), bsl);
        assertCompiles(bsl);
    }

    /** A Bollinger handle hands its deviation and bands shift to the built-in in the built-in's order. */
    @Test
    void bandsHandleKeepsDeviationAndShift() {
        String bsl = MQL5ToBSLConverter.convert("double up[];\nint hb = iBands(_Symbol, PERIOD_CURRENT, 20, 0, 2.5, PRICE_CLOSE);\n" +
            "void OnTick() {\n   CopyBuffer(hb, 1, 0, 1, up);\n}\n");
        assertTrue(bsl.contains("up[_k] = iBands(Symbol(), Period(), 20, 2.5, 0, PRICE_CLOSE, 1, 0 + _k);"), bsl);
    }

    /** Selecting a position by its symbol stays a selection by symbol, not a ticket lookup of the name. */
    @Test
    void positionSelectBySymbolKeepsTheSymbol() {
        String bsl = MQL5ToBSLConverter.convert(
            "void OnTick() {\n   if (PositionSelect(_Symbol)) Print(PositionGetDouble(POSITION_VOLUME));\n}\n");
        // PositionSelect keeps Symbol() as its argument, and PositionGetDouble(POSITION_VOLUME)
        // maps to OrderLots().
        assertTrue(bsl.contains("if (PositionSelect(Symbol())) Print(OrderLots());"), bsl);
        assertCompiles(bsl);
    }
}
