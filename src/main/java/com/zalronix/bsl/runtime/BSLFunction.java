/*
 * Describes a callable function as its name, return type and ordered parameters, plus either an
 * AST body for a user-defined function or a handler for a built-in one. The constructor used fixes
 * the kind: the user form leaves the handler null, and the built-in form leaves the body null.
 * executeBuiltIn runs only the handler and rejects user functions, whose body is exposed through
 * getBody. Parameter counts and toString all read the same parameter list.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.core.BSLASTNodes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * BSLFunction — Runtime representation of a function.
 */
public class BSLFunction {
    private final String name;
    private final String returnType;
    private final List<Parameter> parameters;
    private final BSLASTNodes.BlockNode body;
    private final boolean builtIn;
    /**
     * Receives the argument values and the calling environment. It is set only by the built-in
     * constructor, which is also the only place builtIn becomes true.
     */
    private final BiFunction<BSLValue[], BSLEnvironment, BSLValue> builtInHandler;
    
    // ══════════════════════════════════════════════════════════
    // Parameter
    // ══════════════════════════════════════════════════════════
    
    public static class Parameter {
        private final String name;
        private final String type;
        private final BSLValue defaultValue; // null if no default
        private final boolean isReference; // &param
        
        public Parameter(String name, String type, BSLValue defaultValue, boolean isReference) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.isReference = isReference;
        }
        
        public String getName() { return name; }
        public String getType() { return type; }
        public BSLValue getDefaultValue() { return defaultValue; }
        /**
         * A parameter with no default value counts as required.
         */
        public boolean hasDefault() { return defaultValue != null; }
        public boolean isReference() { return isReference; }
    }
    
    // ── User function constructor ──
    public BSLFunction(String name, String returnType, List<Parameter> parameters, BSLASTNodes.BlockNode body) {
        this.name = name;
        this.returnType = returnType;
        // The list is stored as passed in, not copied, so later changes to the caller's list show
        // up here and through getParameters. A null list becomes an empty one.
        this.parameters = parameters != null ? parameters : new ArrayList<>();
        this.body = body;
        this.builtIn = false;
        this.builtInHandler = null;
    }
    
    // ── Built-in function constructor ──
    public BSLFunction(String name, String returnType, List<Parameter> parameters,
                       BiFunction<BSLValue[], BSLEnvironment, BSLValue> handler) {
        this.name = name;
        this.returnType = returnType;
        this.parameters = parameters != null ? parameters : new ArrayList<>();
        this.body = null;
        this.builtIn = true;
        this.builtInHandler = handler;
    }
    
    // Convenience: built-in with no params
    public static BSLFunction builtIn(String name, String returnType, 
                                       BiFunction<BSLValue[], BSLEnvironment, BSLValue> handler) {
        // Starts with an empty list, so both parameter counts report 0, yet the handler still
        // receives whatever args array executeBuiltIn is given.
        return new BSLFunction(name, returnType, new ArrayList<>(), handler);
    }
    
    // ── Getters ──
    
    public String getName() { return name; }
    public String getReturnType() { return returnType; }
    public List<Parameter> getParameters() { return parameters; }
    public BSLASTNodes.BlockNode getBody() { return body; }
    public boolean isBuiltIn() { return builtIn; }
    
    public int getParameterCount() { return parameters.size(); }
    
    /**
     * Counts parameters without a default wherever they appear; for (int a, int b = 5, int c) it
     * returns 2.
     */
    public int getRequiredParameterCount() {
        int count = 0;
        for (Parameter p : parameters) {
            if (!p.hasDefault()) count++;
        }
        return count;
    }
    
    // ── Execution ──
    
    public BSLValue executeBuiltIn(BSLValue[] args, BSLEnvironment env) {
        // A user function, or a built-in created with a null handler, falls through to the
        // exception.
        if (builtIn && builtInHandler != null) {
            return builtInHandler.apply(args, env);
        }
        throw new RuntimeException("Not a built-in function: " + name);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Renders a signature such as "int sum(int a, &int b)", with defaults shown through
        // asString and " [built-in]" appended for handlers.
        sb.append(returnType).append(" ").append(name).append("(");
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) sb.append(", ");
            Parameter p = parameters.get(i);
            if (p.isReference()) sb.append("&");
            sb.append(p.getType()).append(" ").append(p.getName());
            if (p.hasDefault()) sb.append(" = ").append(p.getDefaultValue().asString());
        }
        sb.append(")");
        if (builtIn) sb.append(" [built-in]");
        return sb.toString();
    }
}
