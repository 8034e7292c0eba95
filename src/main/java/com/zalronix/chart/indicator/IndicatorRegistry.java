/*
 * Keeps one process-wide table from short keys to descriptors that hold a display name, a
 * placement type and an implementing class. The static initializer fills the table when the class
 * is first used, and register can add entries later. Lookups go either by exact key through the
 * map or by exact display name through a scan of all entries. Creation goes through IndicatorInfo,
 * which instantiates the stored class by reflection.
 */
package com.zalronix.chart.indicator;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of available indicators.
 * Provides a central place to register all supported indicators.
 */
public class IndicatorRegistry {
    
    // Map for storing registered indicators
    private static final Map<String, IndicatorInfo> indicators = new HashMap<>();
    
    // Static block with registration of various indicators
    static {
        // Register Moving Average
        register("MA", "Moving Average", IndicatorType.ON_PRICE_CHART, 
                 MovingAverageIndicator.class);
        
        // Register RSI
        register("RSI", "RSI", IndicatorType.SUB_WINDOW, 
                 RSIIndicator.class);
        
        // Register MACD
        register("MACD", "MACD", IndicatorType.SUB_WINDOW, 
                 MACDIndicator.class);
        
        // Register Bollinger Bands
        register("BB", "Bollinger Bands", IndicatorType.ON_PRICE_CHART, 
                 BollingerBandsIndicator.class);
        
        // Register Stochastic
        register("STOCH", "Stochastic", IndicatorType.SUB_WINDOW, 
                 StochasticIndicator.class);
    }
    
    // Method to register an indicator
    public static void register(String key, String name, IndicatorType type, 
                              Class<? extends Indicator> indicatorClass) {
        // Registering an existing key replaces the earlier descriptor, so the last call for a key
        // wins; the same display name under a different key creates a second entry.
        indicators.put(key, new IndicatorInfo(key, name, type, indicatorClass));
    }
    
    // Get indicator by key
    public static IndicatorInfo getIndicator(String key) {
        // Returns null for an unknown key; matching is case-sensitive, so "rsi" does not find
        // "RSI".
        return indicators.get(key);
    }
    
    // Get indicator by name
    public static IndicatorInfo getByName(String name) {
        // Scans every descriptor and compares names exactly and case-sensitively: "Bollinger
        // Bands" finds the BB entry, but "bollinger bands" returns null. If two keys share a name,
        // which one is returned depends on HashMap iteration order.
        return indicators.values().stream()
                .filter(info -> info.getName().equals(name))
                .findFirst()
                .orElse(null);
    }
    
    // Get all registered indicators
    public static Collection<IndicatorInfo> getAllIndicators() {
        // This is the map's live values view, not a snapshot: later registrations appear in it,
        // and removing an element from it removes that entry from the registry.
        return indicators.values();
    }
    
    // Check if indicator is registered
    public static boolean isRegistered(String key) {
        return indicators.containsKey(key);
    }
    
    // Create indicator instance by key
    public static Indicator createIndicator(String key) {
        // Null means either that the key is unknown or that no-argument construction failed; the
        // return value does not tell the caller which.
        IndicatorInfo info = indicators.get(key);
        return info != null ? info.createInstance() : null;
    }
    
    // Create indicator instance by name
    public static Indicator createIndicatorByName(String name) {
        IndicatorInfo info = getByName(name);
        return info != null ? info.createInstance() : null;
    }
    
    /**
     * Inner class for storing info about registered indicator,
     * with constructor parameter support
     */
    public static class IndicatorInfo {
        private final String key;
        private final String name;
        private final IndicatorType type;
        private final Class<? extends Indicator> clazz;

        public IndicatorInfo(String key, String name, IndicatorType type, 
                           Class<? extends Indicator> clazz) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.clazz = clazz;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public IndicatorType getType() {
            return type;
        }

        public Class<? extends Indicator> getClazz() {
            return clazz;
        }

        // Create indicator instance (default constructor only)
        public Indicator createInstance() {
            try {
                // Requires a no-argument constructor on a concrete class. A missing or
                // inaccessible constructor, an abstract class, or an exception thrown by the
                // constructor is caught, logged with a stack trace and turned into null.
                return clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                System.err.println("Failed to create instance of indicator: " + name);
                System.err.println("Error: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        
        // Create indicator instance with constructor parameters
        public Indicator createInstance(Object... params) {
            try {
                // Null or empty arguments go straight to the no-argument path, so createInstance()
                // and createInstance(new Object[0]) behave the same way.
                if (params == null || params.length == 0) {
                    return createInstance();
                }
                
                // Try to find constructor with parameter types
                Class<?>[] paramTypes = new Class<?>[params.length];
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null) {
                        paramTypes[i] = params[i].getClass();
                        // Convert primitive wrappers to primitive types for reflection
                        if (paramTypes[i] == Integer.class) {
                            paramTypes[i] = int.class;
                        } else if (paramTypes[i] == Double.class) {
                            paramTypes[i] = double.class;
                        } else if (paramTypes[i] == Boolean.class) {
                            paramTypes[i] = boolean.class;
                        } else if (paramTypes[i] == Float.class) {
                            paramTypes[i] = float.class;
                        } else if (paramTypes[i] == Long.class) {
                            paramTypes[i] = long.class;
                        }
                    }
                }
                
                Constructor<? extends Indicator> constructor = 
                    clazz.getDeclaredConstructor(paramTypes);
                return constructor.newInstance(params);
                
            } catch (Exception e) {
                // Any failure, including the lack of a matching constructor, falls back to default
                // construction. A non-null result may therefore have ignored the given parameters,
                // and null comes back only when both attempts fail.
                System.err.println("Failed to create instance of indicator: " + name + " with parameters");
                System.err.println("Error: " + e.getMessage());
                
                // Fallback: try default constructor
                try {
                    return clazz.getDeclaredConstructor().newInstance();
                } catch (Exception e2) {
                    System.err.println("Fallback to default constructor also failed: " + e2.getMessage());
                    return null;
                }
            }
        }
        
        // Check if indicator has a constructor with the given parameter types
        public boolean hasConstructor(Class<?>... paramTypes) {
            try {
                // Unlike the parameterised createInstance, this method does no
                // wrapper-to-primitive mapping, so the caller must pass int.class rather than
                // Integer.class to match a constructor that takes an int.
                clazz.getDeclaredConstructor(paramTypes);
                return true;
            } catch (NoSuchMethodException e) {
                return false;
            }
        }
        
        @Override
        public String toString() {
            return String.format("IndicatorInfo{key='%s', name='%s', type=%s, class=%s}", 
                               key, name, type, clazz.getSimpleName());
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IndicatorInfo that = (IndicatorInfo) o;
            // Two descriptors with the same key are equal even if their names or classes differ,
            // which matches how the map treats a re-registered key.
            return key.equals(that.key);
        }
        
        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
