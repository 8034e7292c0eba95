package com.zalronix.chartdata;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * Wraps one GraalVM JavaScript context that is reused for every script until close.
 */
public class JsScriptEngine {

    private static final Logger LOG = Logger.getLogger(JsScriptEngine.class.getName());

    private Context context;

    public JsScriptEngine() {
        // allowAllAccess gives scripts full access to host Java classes and resources.
        this.context = Context.newBuilder("js")
                .allowAllAccess(true)
                .build();
        LOG.info("GraalVM JavaScript context created.");
    }

    /**
     * Evaluates the given JavaScript code and returns the result, or null on
     * error.
     */
    public Value evalScript(String script) {
        try {
            LOG.info("Executing script...");
            // Scripts share one context, so globals defined by one script remain visible to later
            // ones.
            return context.eval("js", script);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error executing script: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the internal Graal context (in case you want to access bindings,
     * etc.)
     */
    public Context getContext() {
        return context;
    }

    /**
     * Clean shutdown.
     */
    public void close() {
        // The field is never cleared, so calling close twice reaches context.close again.
        if (context != null) {
            try {
                context.close();
                LOG.info("GraalVM JavaScript context closed.");
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to close GraalVM context.", e);
            }
        }
    }

    /**
     * Returns the context for the engine names "graal.js" or "js".
     */
    public Context getEngine(String name) {
        // Both names are matched case-insensitively and return the same shared context.
        if ("graal.js".equalsIgnoreCase(name) || "js".equalsIgnoreCase(name)) {
            return context;
        } else {
            throw new RuntimeException("Engine not found: " + name);
        }
    }
}
