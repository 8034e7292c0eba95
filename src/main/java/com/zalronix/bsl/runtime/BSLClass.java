/*
 * Describes a script-level class or struct. It holds a name, a base class name kept as a plain
 * string, a map from field name to type name, and a map from method name to function. Both maps
 * are filled through addField and addMethod and read back through the lookup methods. Those
 * lookups search only this definition's own maps, not the base class. createInstance builds a
 * BSLObject linked back to this definition.
 */
package com.zalronix.bsl.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * BSLClass - Represents a class/struct definition in BlackSentinel
 */
public class BSLClass {
    private final String name;
    private final String baseClassName;
    private final Map<String, String> fields; // fieldName → typeName
    private final Map<String, BSLFunction> methods; // methodName → function
    private final boolean isStruct;
    
    public BSLClass(String name, String baseClassName, boolean isStruct) {
        this.name = name;
        this.baseClassName = baseClassName;
        this.fields = new HashMap<>();
        this.methods = new HashMap<>();
        this.isStruct = isStruct;
    }
    
    public String getName() { return name; }
    public String getBaseClassName() { return baseClassName; }
    public boolean isStruct() { return isStruct; }
    
    /**
     * Adding a name that already exists replaces its previous type; methods behave the same in
     * addMethod.
     */
    public void addField(String name, String type) {
        fields.put(name, type);
    }
    
    public void addMethod(String name, BSLFunction function) {
        methods.put(name, function);
    }
    
    /**
     * Both getters return the live maps, so callers that modify them change this definition.
     */
    public Map<String, String> getFields() { return fields; }
    public Map<String, BSLFunction> getMethods() { return methods; }
    
    /**
     * Returns null for a field name not declared directly on this class.
     */
    public String getFieldType(String name) {
        return fields.get(name);
    }
    
    public BSLFunction getMethod(String name) {
        return methods.get(name);
    }
    
    public boolean hasField(String name) {
        return fields.containsKey(name);
    }
    
    public boolean hasMethod(String name) {
        return methods.containsKey(name);
    }
    
    public BSLObject createInstance() {
        // Each instance carries this definition's name and a reference to this definition.
        return new BSLObject(name, this);
    }
    
    @Override
    public String toString() {
        return (isStruct ? "struct " : "class ") + name;
    }
}
