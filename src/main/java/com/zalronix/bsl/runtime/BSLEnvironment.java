/*
 * Holds the variable state for a BSL run as a chain of scopes linked through their parents,
 * running from a global root to the current innermost scope. pushScope and popScope move the
 * current pointer along that chain, so the two calls must be paired. Reads check the defines first
 * and then walk outward from the current scope. An assignment updates the nearest scope that
 * already holds the name, or else creates the name in the current scope. Functions, classes and
 * defines sit in separate name-keyed maps, beside a stack of function names used for traces and a
 * trading context holder.
 */
package com.zalronix.bsl.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * BSL Environment - variable and context management
 * 
 * Provides:
 * 1. Multi-level variable scoping (global, function, local, nested blocks)
 * 2. Variable lookup with fallback chain
 * 3. Function and class registries
 * 4. Constants vs variables separation
 * 5. Trading context integration
 */
public class BSLEnvironment {

    // ========== VARIABLE SCOPES ==========
    
    private static class Scope {
        /**
         * hasLocal uses containsKey, so a name stored with a null value still counts as present,
         * and getLocal then returns null.
         */
        final Map<String, BSLValue> variables = new HashMap<>();
        /**
         * A type is recorded only when a non-null one is passed, so assignments through
         * setVariable keep the declared type. A name with no entry is shown as "?" by
         * dumpVariables.
         */
        final Map<String, String> variableTypes = new HashMap<>();
        /**
         * Null only for the global scope; this null ends every outward walk and makes popScope
         * stop at global level.
         */
        final Scope parent;
        
        Scope(Scope parent) {
            this.parent = parent;
        }
        
        boolean hasLocal(String name) {
            return variables.containsKey(name);
        }
        
        BSLValue getLocal(String name) {
            return variables.get(name);
        }
        
        void setLocal(String name, BSLValue value, String type) {
            variables.put(name, value);
            if (type != null) {
                variableTypes.put(name, type);
            }
        }
    }
    
    // Current scope stack
    private Scope currentScope;
    /**
     * Root of every chain; it is kept final so that reset can always point currentScope back to
     * it.
     */
    private final Scope globalScope;
    
    // Function definitions
    private final Map<String, BSLFunction> functions;
    
    // Class definitions
    private final Map<String, BSLClass> classes;
    
    // Defines (#define constants)
    private final Map<String, BSLValue> defines;
    
    // Trading context (for builtin functions)
    private TradingContext tradingContext;
    
    // Call stack for debugging
    private final Stack<String> callStack;
    
    /**
     * Trading context interface for builtin functions
     */
    public interface TradingContext {
        // Symbol info
        String getSymbol();
        int getPeriod();
        double getAsk();
        double getBid();
        double getPoint();
        int getDigits();
        
        // Price data
        double getOpen(int shift);
        double getHigh(int shift);
        double getLow(int shift);
        double getClose(int shift);
        long getVolume(int shift);
        long getTime(int shift);
        int getBars();
        
        // Account info
        double getAccountBalance();
        double getAccountEquity();
        double getAccountFreeMargin();
        String getAccountCurrency();
        long getAccountNumber();
        
        // Trading operations
        long orderSend(String symbol, int cmd, double volume, double price, 
                      int slippage, double sl, double tp, String comment);
        boolean orderClose(long ticket, double lots, double price, int slippage);
        boolean orderModify(long ticket, double price, double sl, double tp);
        boolean orderDelete(long ticket);
        
        // Order info
        boolean orderSelect(int index, int selectType, int pool);
        int ordersTotal();
        int ordersHistoryTotal();
        long orderTicket();
        String orderSymbol();
        int orderType();
        double orderLots();
        double orderOpenPrice();
        double orderClosePrice();
        double orderStopLoss();
        double orderTakeProfit();
        double orderProfit();
        long orderOpenTime();
        long orderCloseTime();
        String orderComment();
        int orderMagicNumber();
        
        // Indicators
        int createIndicatorHandle(String symbol, String indicatorName, int period, Object[] params);
        boolean copyBuffer(int handle, int bufferNum, int start, int count, double[] target);
        
        // Output
        void print(String message);
        void alert(String message);
        void comment(String text);
        
        // Error handling
        int getLastError();
        void resetLastError();
        
        // Chart objects
        boolean objectCreate(String name, int type, int window, long time, double price);
        boolean objectDelete(String name);
        boolean objectSet(String name, int property, double value);
        double objectGet(String name, int property);
    }
    
    // ========== CONSTRUCTOR ==========
    
    public BSLEnvironment() {
        // Starts with a single scope, so getScopeDepth returns 1 before any push.
        this.globalScope = new Scope(null);
        this.currentScope = globalScope;
        this.functions = new HashMap<>();
        this.classes = new HashMap<>();
        this.defines = new HashMap<>();
        this.callStack = new Stack<>();
    }
    
    // ========== SCOPE MANAGEMENT ==========
    
    /**
     * Push new scope (function call, block, etc.)
     */
    public void pushScope() {
        // The new scope's parent is the old current scope, so outer names stay visible until
        // popScope restores the parent.
        currentScope = new Scope(currentScope);
    }
    
    /**
     * Pop scope (return from function, end of block, etc.)
     */
    public void popScope() {
        // At global level there is no parent, so extra pops are ignored and currentScope never
        // becomes null.
        if (currentScope.parent != null) {
            currentScope = currentScope.parent;
        }
    }
    
    /**
     * Get current scope depth (1 = global)
     */
    public int getScopeDepth() {
        // Counts every link including global; for example, global plus two pushes gives 3.
        int depth = 0;
        Scope scope = currentScope;
        while (scope != null) {
            depth++;
            scope = scope.parent;
        }
        return depth;
    }
    
    // ========== VARIABLE MANAGEMENT ==========
    
    /**
     * Declare variable in current scope
     */
    public void defineVariable(String name, String type, BSLValue value) {
        // Replaces a same-named entry in the current scope only; outer scopes with that name are
        // shadowed, not changed.
        currentScope.setLocal(name, value, type);
    }
    
    /**
     * Declare global variable
     */
    public void defineGlobalVariable(String name, String type, BSLValue value) {
        // Written to the root whatever the current depth, but an inner scope holding the same name
        // still shadows it for getVariable.
        globalScope.setLocal(name, value, type);
    }
    
    /**
     * Get variable value (searches up scope chain)
     */
    public BSLValue getVariable(String name) {
        // Check defines first (constants)
        if (defines.containsKey(name)) {
            // Defines take priority, so a variable sharing a define's name can be stored but is
            // never returned here.
            return defines.get(name);
        }
        
        // Search scopes from current to global
        Scope scope = currentScope;
        // The first scope that holds the name wins, so inner declarations hide outer ones.
        while (scope != null) {
            if (scope.hasLocal(name)) {
                return scope.getLocal(name);
            }
            scope = scope.parent;
        }
        
        // Not found - return default
        return BSLValue.fromInt(0);
    }
    
    /**
     * Set variable value (assignment)
     */
    public void setVariable(String name, BSLValue value) {
        // Search scopes from current to global
        Scope scope = currentScope;
        // Defines are not consulted here, so assigning to a define's name creates a variable that
        // getVariable will not return while the define exists.
        while (scope != null) {
            if (scope.hasLocal(name)) {
                scope.setLocal(name, value, null);
                return;
            }
            scope = scope.parent;
        }
        
        // Not found - create in current scope
        currentScope.setLocal(name, value, null);
    }
    
    /**
     * Check if variable exists
     */
    public boolean hasVariable(String name) {
        // Check defines
        if (defines.containsKey(name)) {
            // Same priority as getVariable: a define counts as an existing variable.
            return true;
        }
        
        // Search scopes
        Scope scope = currentScope;
        while (scope != null) {
            if (scope.hasLocal(name)) {
                return true;
            }
            scope = scope.parent;
        }
        
        return false;
    }
    
    /**
     * Check if variable is local to current scope
     */
    public boolean hasLocalVariable(String name) {
        // Looks only at the current scope, not its parents, which lets a caller detect a second
        // declaration in the same block.
        return currentScope.hasLocal(name);
    }
    
    // ========== DEFINE (CONSTANT) MANAGEMENT ==========
    
    public void addDefine(String name, BSLValue value) {
        // A later define of the same name replaces the earlier value.
        defines.put(name, value);
    }
    
    public boolean hasDefine(String name) {
        return defines.containsKey(name);
    }
    
    public BSLValue getDefine(String name) {
        return defines.get(name);
    }
    
    // ========== FUNCTION MANAGEMENT ==========
    
    public void defineFunction(BSLFunction function) {
        // Keyed by getName alone, so a second function with the same name replaces the first
        // whatever its parameters.
        functions.put(function.getName(), function);
    }
    
    public BSLFunction getFunction(String name) {
        return functions.get(name);
    }
    
    public boolean hasFunction(String name) {
        return functions.containsKey(name);
    }
    
    public Map<String, BSLFunction> getAllFunctions() {
        // Returns the live map, so changes made by the caller alter the registry itself.
        return functions;
    }
    
    // ========== CLASS MANAGEMENT ==========
    
    public void defineClass(BSLClass bslClass) {
        // Same rule as functions: a class with a repeated name replaces the earlier one.
        classes.put(bslClass.getName(), bslClass);
    }
    
    public BSLClass getBSLClass(String name) {
        return classes.get(name);
    }
    
    public boolean hasClass(String name) {
        return classes.containsKey(name);
    }
    
    // ========== CALL STACK (for debugging) ==========
    
    public void pushCall(String function) {
        // Only names are kept; pushCall and popCall are expected to bracket each call.
        callStack.push(function);
    }
    
    public void popCall() {
        // Popping an empty stack is ignored.
        if (!callStack.isEmpty()) {
            callStack.pop();
        }
    }
    
    public String getCurrentFunction() {
        // "<global>" is reported when no call has been pushed.
        return callStack.isEmpty() ? "<global>" : callStack.peek();
    }
    
    public String getCallStackTrace() {
        StringBuilder trace = new StringBuilder();
        // Walks from the top of the stack down, so the innermost call comes first; for example,
        // pushes of OnTick then Helper give "  at Helper" followed by "  at OnTick".
        for (int i = callStack.size() - 1; i >= 0; i--) {
            trace.append("  at ").append(callStack.get(i)).append("\n");
        }
        return trace.toString();
    }
    
    // ========== TRADING CONTEXT ==========
    
    public void setTradingContext(TradingContext context) {
        this.tradingContext = context;
    }
    
    public TradingContext getTradingContext() {
        return tradingContext;
    }
    
    // ========== UTILITY METHODS ==========
    
    /**
     * Reset environment for new execution
     */
    public void reset() {
        // Pushed scopes are dropped by returning to global. Functions, classes, defines and the
        // trading context survive.
        currentScope = globalScope;
        globalScope.variables.clear();
        globalScope.variableTypes.clear();
        callStack.clear();
    }
    
    /**
     * Clear all data
     */
    public void clear() {
        // The trading context is still kept after a full clear.
        reset();
        functions.clear();
        classes.clear();
        defines.clear();
    }
    
    /**
     * Get debug info
     */
    public String dumpVariables() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Variables ===\n");
        
        Scope scope = currentScope;
        int depth = 0;
        
        // Depth 0 is the current innermost scope and rises toward global, the reverse of
        // getScopeDepth's count from global.
        while (scope != null) {
            sb.append("Scope ").append(depth).append(":\n");
            
            for (Map.Entry<String, BSLValue> entry : scope.variables.entrySet()) {
                String type = scope.variableTypes.getOrDefault(entry.getKey(), "?");
                sb.append("  ")
                  .append(type).append(" ")
                  .append(entry.getKey()).append(" = ")
                  .append(entry.getValue().asString())
                  .append("\n");
            }
            
            scope = scope.parent;
            depth++;
        }
        
        return sb.toString();
    }
}
