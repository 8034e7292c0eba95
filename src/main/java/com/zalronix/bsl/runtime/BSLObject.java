/*
 * Holds one class instance as its class name, its definition and a mutable map of field values.
 * The map is seeded at construction with a default value for each field the definition declares,
 * and a null definition starts with no fields. Later reads and writes go straight to that map.
 */
package com.zalronix.bsl.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * BSLObject — Runtime representation of a class instance
 */
public class BSLObject {
    private final String className;
    private final Map<String, BSLValue> fields;
    private final BSLClass classDefinition;

    public BSLObject(String className, BSLClass classDefinition) {
        this.className = className;
        this.classDefinition = classDefinition;
        this.fields = new HashMap<>();

        if (classDefinition != null) {
            for (var entry : classDefinition.getFields().entrySet()) {
                fields.put(entry.getKey(), BSLValue.defaultFor(entry.getValue()));
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public BSLClass getClassDefinition() {
        return classDefinition;
    }

    public BSLValue getField(String name) {
        // A name that was never declared or set reads as the null value instead of failing.
        return fields.getOrDefault(name, BSLValue.nullValue());
    }

    public void setField(String name, BSLValue value) {
        // Adds any name, declared or not.
        fields.put(name, value);
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public Map<String, BSLValue> getFields() {
        // Returns the live map, so edits through it change the object.
        return fields;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Field order follows the HashMap and is not fixed.
        sb.append(className).append(" {");
        boolean first = true;
        for (var entry : fields.entrySet()) {
            if (!first) sb.append(", ");
            sb.append(entry.getKey()).append("=").append(entry.getValue().asString());
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }
}
