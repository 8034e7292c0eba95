/*
 * Runs a BSL program without a full parser. parse must come first: it cuts the OnInit, OnTick and
 * OnDeinit bodies out of the source text with a header regex and brace counting, and a call method
 * given an empty body does nothing. Running a body removes comments and braced blocks, then splits
 * the text into semicolon-separated statements. Each statement is sent to a handler by the first
 * recognised call name it contains. The handler pulls the arguments out with a regex, resolves
 * them through evaluate*Param against the BSLContext, and forwards the call to the
 * BSLTradingBridge. Outcomes of order calls are kept in lastError.
 */
package com.zalronix.bsl.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BSL Executor - line-based execution of OnInit/OnTick/OnDeinit bodies
 */
public class BSLExecutor {
    
    private BSLContext context;
    private BSLTradingBridge tradingBridge;
    private String onInitCode = "";
    private String onTickCode = "";
    private String onDeinitCode = "";
    private Map<String, String> customFunctions = new LinkedHashMap<>();
    /**
     * Zero after a successful order call. It holds a bridge error code or a fixed code otherwise,
     * and only order handlers and failed OnTick runs change it.
     */
    private int lastError = 0;
    
    /**
     * Numeric order types that evaluateIntParam maps from their names; OrderSend passes them to
     * the bridge and groups them into buy or sell for the direction checks.
     */
    public static final int OP_BUY = 0;
    public static final int OP_SELL = 1;
    public static final int OP_BUYLIMIT = 2;
    public static final int OP_SELLLIMIT = 3;
    public static final int OP_BUYSTOP = 4;
    public static final int OP_SELLSTOP = 5;
    
    public BSLExecutor(BSLContext context) {
        this.context = context;
        this.tradingBridge = BSLTradingBridge.getInstance();
        // The symbol is passed to the bridge once, at construction.
        this.tradingBridge.setCurrentSymbol(context.getSymbol());
    }
    
    public void parse(String bslCode) {
        // Each body is extracted on its own; a missing one is stored as "".
        this.onInitCode = extractFunction(bslCode, "OnInit");
        this.onTickCode = extractFunction(bslCode, "OnTick");
        this.onDeinitCode = extractFunction(bslCode, "OnDeinit");
        parseInputParameters(bslCode);
        
        System.out.println("📝 Parsed BSL code:");
        System.out.println("   OnInit: " + (onInitCode.isEmpty() ? "not found" : "found"));
        System.out.println("   OnTick: " + (onTickCode.isEmpty() ? "not found" : "found"));
        System.out.println("   OnDeinit: " + (onDeinitCode.isEmpty() ? "not found" : "found"));
    }
    
    private String extractFunction(String code, String functionName) {
        // The header must start with int or void, followed by the name, a parameter list with no
        // ')' inside it, and '{'. Only the first match is used.
        Pattern pattern = Pattern.compile("(?:int|void)\\s+" + functionName + "\\s*\\([^)]*\\)\\s*\\{", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(code);
        if (matcher.find()) {
            // Scanning starts just after the opening brace with a count of 1.
            int startPos = matcher.end();
            int braceCount = 1;
            int pos = startPos;
            // Walk forward until the opening brace is balanced
            while (pos < code.length() && braceCount > 0) {
                char c = code.charAt(pos);
                if (c == '{') braceCount++;
                if (c == '}') braceCount--;
                pos++;
            }
            // pos - 1 leaves out the closing brace; for example, "void OnTick(){ a(); }" yields
            // "a();". If the braces never balance, "" is returned.
            if (braceCount == 0) return code.substring(startPos, pos - 1).trim();
        }
        return "";
    }
    
    private void parseInputParameters(String code) {
        Pattern inputPattern = Pattern.compile("(?:input|extern)\\s+(\\w+)\\s+(\\w+)\\s*=\\s*([^;]+);", Pattern.MULTILINE);
        Matcher matcher = inputPattern.matcher(code);
        while (matcher.find()) {
            String type = matcher.group(1), name = matcher.group(2), value = matcher.group(3).trim();
            if (context.getInput(name) == null) {}
        }
    }
    
    public int callOnInit() {
        // A missing OnInit counts as success (0). Only an exception escaping executeCode itself
        // gives -1, because statement errors are caught per line.
        if (onInitCode.isEmpty()) return 0;
        try { executeCode(onInitCode); return 0; } 
        catch (Exception e) { System.err.println("❌ OnInit error: " + e.getMessage()); return -1; }
    }
    
    public void callOnTick() {
        if (onTickCode.isEmpty()) return;
        try { executeCode(onTickCode); } 
        catch (Exception e) { System.err.println("❌ OnTick error: " + e.getMessage()); lastError = 4000; }
    }
    
    public void callOnDeinit(int reason) {
        if (onDeinitCode.isEmpty()) return;
        // reason is stored in the context before the body runs.
        try { context.setLocal("reason", reason); executeCode(onDeinitCode); } 
        catch (Exception e) { System.err.println("❌ OnDeinit error: " + e.getMessage()); }
    }
    
    private void executeCode(String code) {
        // Comments are removed first. Splitting on every semicolon ignores strings, so a semicolon
        // inside a string literal breaks the statement. Conditions cannot be evaluated here:
        // braced bodies after ')', else or do are dropped, and a statement led by a control
        // keyword is skipped, so guarded calls never run.
        String flat = code.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", ""), prev;
        // Each pass replaces innermost brace bodies with ';' until nothing changes, so nesting is
        // removed from the inside out; for example, "if(a){ if(b){x();} }" becomes "if(a){ if(b);
        // }" and then "if(a);".
        do { prev = flat; flat = flat.replaceAll("(\\)|\\belse|\\bdo)\\s*\\{[^{}]*\\}", "$1;"); } while (!flat.equals(prev));
        String[] statements = flat.split(";");
        for (String stmt : statements) {
            stmt = stmt.trim();
            // The \b requires a non-word character after the keyword, so "ifValue = 1" is not
            // skipped but "if(x) Print(y)" is.
            if (stmt.isEmpty() || stmt.matches("(?s)(if|else|for|while|do|switch)\\b.*")) continue;
            // The per-statement catch lets later statements run after one fails.
            try { executeLine(stmt); } 
            catch (Exception e) { System.err.println("⚠️ Line error: " + stmt + " -> " + e.getMessage()); }
        }
    }
    
    private void executeLine(String line) {
        int commentIdx = line.indexOf("//");
        // Only a comment that starts after position 0 is cut here; executeCode has already removed
        // every "//" to the end of its line, a "//" inside a string literal included.
        if (commentIdx > 0) line = line.substring(0, commentIdx).trim();
        // The first matching name wins, so a statement holding both OrderSend( and Print( goes
        // only to OrderSend. Statements matching none of these names, plain assignments among
        // them, have no effect.
        if (line.contains("OrderSend(")) executeOrderSend(line);
        else if (line.contains("OrderClose(")) executeOrderClose(line);
        else if (line.contains("OrderModify(")) executeOrderModify(line);
        else if (line.contains("Print(")) executePrint(line);
        else if (line.contains("Alert(")) executeAlert(line);
        else if (line.contains("Comment(")) executeComment(line);
    }
    
    private void executeOrderSend(String line) {
        // One level of nested parentheses is allowed inside the argument list, so
        // OrderSend(Symbol(), ...) is captured whole.
        Pattern pattern = Pattern.compile("OrderSend\\s*\\(((?:[^()]|\\([^()]*\\))+)\\)");
        Matcher matcher = pattern.matcher(line);
        if (!matcher.find()) return;
        
        // Arguments are split at every comma, with no regard to quotes or nesting.
        String[] params = matcher.group(1).split(",");
        // Fewer than four arguments makes the call do nothing and leaves lastError unchanged.
        if (params.length < 4) return;
        
        try {
            String symbol = evaluateParam(params[0].trim());
            int type = evaluateIntParam(params[1].trim());
            double volume = evaluateDoubleParam(params[2].trim());
            double price = evaluateDoubleParam(params[3].trim());
            // Omitted trailing arguments default to slippage 3, SL 0, TP 0 and the comment "BSL
            // Robot".
            int slippage = params.length > 4 ? evaluateIntParam(params[4].trim()) : 3;
            double sl = params.length > 5 ? evaluateDoubleParam(params[5].trim()) : 0;
            double tp = params.length > 6 ? evaluateDoubleParam(params[6].trim()) : 0;
            String comment = params.length > 7 ? evaluateParam(params[7].trim()) : "BSL Robot";
            
            // The gates run in this order: live trading (4109), then direction (4110), then bridge
            // readiness (4106). Each one returns before anything is sent.
            if (!context.isLiveTradingAllowed()) {
                System.out.println("⚠️ OrderSend BLOCKED: Live trading not allowed");
                lastError = 4109;
                return;
            }
            // Market and pending buy and sell types are checked against the direction limits.
            if ((type == OP_BUY || type == OP_BUYLIMIT || type == OP_BUYSTOP) && !context.canOpenBuy()) {
                System.out.println("⚠️ OrderSend BLOCKED: Only Short positions allowed");
                lastError = 4110;
                return;
            }
            if ((type == OP_SELL || type == OP_SELLLIMIT || type == OP_SELLSTOP) && !context.canOpenSell()) {
                System.out.println("⚠️ OrderSend BLOCKED: Only Long positions allowed");
                lastError = 4110;
                return;
            }
            if (!tradingBridge.isReady()) {
                System.out.println("⚠️ OrderSend BLOCKED: Trading bridge not ready");
                lastError = 4106;
                return;
            }
            
            System.out.println("📤 OrderSend via Bridge:");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Type: " + (type == OP_BUY ? "BUY" : "SELL"));
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + price);
            System.out.println("   SL: " + sl + " | TP: " + tp);
            
            long ticket = tradingBridge.orderSend(symbol, type, volume, price, slippage, sl, tp, comment);
            // A positive ticket means success; it is stored in the context as _lastTicket.
            if (ticket > 0) {
                System.out.println("✅ OrderSend SUCCESS: Ticket #" + ticket);
                context.setLocal("_lastTicket", ticket);
                lastError = 0;
            } else {
                System.out.println("❌ OrderSend FAILED: Error " + tradingBridge.getLastError());
                lastError = tradingBridge.getLastError();
            }
        } catch (Exception e) {
            System.err.println("❌ OrderSend error: " + e.getMessage());
            lastError = 4000;
        }
    }
    
    private void executeOrderClose(String line) {
        // The argument text ends at the first ')', so an argument that is itself a call cuts the
        // list short; for example, "OrderClose(t, OrderLots(), Bid, 3)" yields "t" and "
        // OrderLots(" and fails the length check.
        Pattern pattern = Pattern.compile("OrderClose\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(line);
        if (!matcher.find()) return;
        
        String[] params = matcher.group(1).split(",");
        if (params.length < 3) return;
        
        try {
            int ticket = evaluateIntParam(params[0].trim());
            double volume = evaluateDoubleParam(params[1].trim());
            double price = evaluateDoubleParam(params[2].trim());
            int slippage = params.length > 3 ? evaluateIntParam(params[3].trim()) : 3;
            
            System.out.println("📤 OrderClose via Bridge: Ticket #" + ticket);
            if (tradingBridge.orderClose(ticket, volume, price, slippage)) {
                System.out.println("✅ OrderClose SUCCESS: Ticket #" + ticket);
                lastError = 0;
            } else {
                System.out.println("❌ OrderClose FAILED: Ticket #" + ticket);
                lastError = tradingBridge.getLastError();
            }
        } catch (Exception e) {
            System.err.println("❌ OrderClose error: " + e.getMessage());
            lastError = 4000;
        }
    }
    
    private void executeOrderModify(String line) {
        Pattern pattern = Pattern.compile("OrderModify\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(line);
        if (!matcher.find()) return;
        
        String[] params = matcher.group(1).split(",");
        if (params.length < 4) return;
        
        try {
            int ticket = evaluateIntParam(params[0].trim());
            double price = evaluateDoubleParam(params[1].trim());
            double sl = evaluateDoubleParam(params[2].trim());
            double tp = evaluateDoubleParam(params[3].trim());
            
            System.out.println("📤 OrderModify via Bridge: Ticket #" + ticket);
            if (tradingBridge.orderModify(ticket, price, sl, tp)) {
                System.out.println("✅ OrderModify SUCCESS: Ticket #" + ticket);
                lastError = 0;
            } else {
                System.out.println("❌ OrderModify FAILED: Ticket #" + ticket);
                lastError = tradingBridge.getLastError();
            }
        } catch (Exception e) {
            System.err.println("❌ OrderModify error: " + e.getMessage());
            lastError = 4000;
        }
    }
    
    private void executePrint(String line) {
        // The whole argument text is one parameter, so Print("x=" + x) prints the raw text "x=" +
        // x, because it does not end with a quote.
        Pattern pattern = Pattern.compile("Print\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            String message = evaluateParam(matcher.group(1).trim());
            tradingBridge.print(message);
        }
    }
    
    private void executeAlert(String line) {
        // When alerts are disabled the call returns before any parsing.
        if (!context.isAlertsEnabled()) return;
        Pattern pattern = Pattern.compile("Alert\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            String message = evaluateParam(matcher.group(1).trim());
            tradingBridge.alert(message);
        }
    }
    
    private void executeComment(String line) {
        Pattern pattern = Pattern.compile("Comment\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            String comment = evaluateParam(matcher.group(1).trim());
            tradingBridge.comment(comment);
        }
    }
    
    private String evaluateParam(String param) {
        param = param.trim();
        // Resolution order: a quoted literal, then Symbol(), Ask, Bid, then an input with exactly
        // this text as its name, and finally the raw text itself.
        if (param.startsWith("\"") && param.endsWith("\"")) return param.substring(1, param.length() - 1);
        if (param.equals("Symbol()")) return context.getSymbol();
        if (param.equals("Ask")) return String.valueOf(context.getAsk());
        if (param.equals("Bid")) return String.valueOf(context.getBid());
        Object localVar = context.getInput(param);
        if (localVar != null) return localVar.toString();
        return param;
    }
    
    private int evaluateIntParam(String param) {
        param = param.trim();
        // Order type names come first, then an integer literal, then an input lookup; an unknown
        // name such as "Magic" with no input resolves to 0.
        if (param.equals("OP_BUY")) return OP_BUY;
        if (param.equals("OP_SELL")) return OP_SELL;
        if (param.equals("OP_BUYLIMIT")) return OP_BUYLIMIT;
        if (param.equals("OP_SELLLIMIT")) return OP_SELLLIMIT;
        if (param.equals("OP_BUYSTOP")) return OP_BUYSTOP;
        if (param.equals("OP_SELLSTOP")) return OP_SELLSTOP;
        try { return Integer.parseInt(param); } 
        catch (Exception e) { return context.getInputInt(param, 0); }
    }
    
    private double evaluateDoubleParam(String param) {
        param = param.trim();
        // An expression such as "Ask+10*Point" is not computed; it fails the literal parse and
        // resolves to 0.0 unless an input has that exact name.
        if (param.equals("Ask")) return context.getAsk();
        if (param.equals("Bid")) return context.getBid();
        if (param.equals("Point")) return context.getPoint();
        try { return Double.parseDouble(param); } 
        catch (Exception e) { return context.getInputDouble(param, 0.0); }
    }
    
    public int getLastError() { return lastError; }
    public void resetLastError() { lastError = 0; }
}
