package com.zalronix.chart.indicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug utility for indicator management.
 * Helps to diagnose issues with indicator loading and matching.
 */
public class IndicatorDebugUtil {
    
    /**
     * Prints debug information about indicators in the registry and attached to the chart.
     * 
     * @param indicators List of indicators attached to the chart
     */
    public static void printDebugInfo(List<Indicator> indicators) {
        // Matching here is by display name, case-insensitive, not by registry key; an indicator
        // created under the key "MA" is only paired if its getName() equals "Moving Average"
        // ignoring case.
        System.out.println("------ Indicator Debug Utility ------");
        
        // Print all registered indicators
        System.out.println("All Registered Indicators:");
        // Iteration order follows the registry's HashMap, so lines may come out in a different
        // order from the registration order.
        for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
            System.out.printf("- Registry: '%s'  (Type: %s)\n", 
                            info.getName(), info.getType());
        }
        
        // Print all indicators attached to the chart
        System.out.println("\nIndicators Attached to Chart:");
        // A null list throws NullPointerException; an empty list prints empty sections and every
        // registry entry as not attached.
        for (Indicator indicator : indicators) {
            System.out.printf("- Chart: '%s'  (ID: %s, Type: %s)\n", 
                            indicator.getName(), indicator.getId(), indicator.getIndicatorType());
        }
        
        // Check for unmatched indicators
        System.out.println("\nIndicators NOT matched by name (attached but not found in registry):");
        for (Indicator indicator : indicators) {
            boolean found = false;
            for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
                // A chart indicator whose getName() returns null throws NullPointerException here,
                // before any other check.
                if (indicator.getName().equalsIgnoreCase(info.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                System.out.printf(">> Not in registry: '%s' (ID: %s)\n", 
                                indicator.getName(), indicator.getId());
            }
        }
        
        // Check for registry indicators not attached to chart
        System.out.println("\nRegistry indicators NOT attached to chart:");
        for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
            boolean found = false;
            for (Indicator indicator : indicators) {
                // The same name test as above in the other direction, so two chart indicators with
                // equal names both count as one registry match.
                if (indicator.getName().equalsIgnoreCase(info.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                System.out.printf(">> Not attached: '%s' (Type: %s)\n", 
                                info.getName(), info.getType());
            }
        }
        
        // Print summary
        System.out.println("\n------ Summary ------");
        System.out.printf("Total indicators in registry: %d\n", IndicatorRegistry.getAllIndicators().size());
        System.out.printf("Total indicators attached to chart: %d\n", indicators.size());
        
        // Count by type
        Map<IndicatorType, Integer> typeCount = new HashMap<>();
        // Indicators with a null type are left out of the per-type counts, so these counts can add
        // up to less than the attached total.
        for (Indicator indicator : indicators) {
            IndicatorType type = indicator.getIndicatorType();
            if (type != null) {
                typeCount.put(type, typeCount.getOrDefault(type, 0) + 1);
            }
        }
        
        System.out.println("\nIndicators by Type:");
        for (Map.Entry<IndicatorType, Integer> entry : typeCount.entrySet()) {
            System.out.printf("%s indicators: %d\n", entry.getKey(), entry.getValue());
        }
        
        // Check sub-window indicators specifically
        if (typeCount.containsKey(IndicatorType.SUB_WINDOW)) {
            System.out.printf("Sub Window indicators specifically: %d\n", typeCount.get(IndicatorType.SUB_WINDOW));
        }
        
        System.out.println("------ End of Indicator Debug ------");
    }
    
    /**
     * Prints detailed information about a specific indicator.
     * 
     * @param indicator The indicator to examine
     */
    public static void printIndicatorDetails(Indicator indicator) {
        // Null is not accepted; every getter is called with no guard.
        System.out.println("\n------ Indicator Details ------");
        System.out.printf("Name: %s\n", indicator.getName());
        System.out.printf("ID: %s\n", indicator.getId());
        System.out.printf("Type: %s\n", indicator.getIndicatorType());
        System.out.printf("Description: %s\n", indicator.getDescription());
        System.out.printf("Visible: %s\n", indicator.isVisible());
        System.out.printf("Calculated: %s\n", indicator.isCalculated());
        System.out.printf("Requires Volume: %s\n", indicator.requiresVolumeData());
        System.out.printf("Required History Size: %d\n", indicator.getRequiredHistorySize());
        
        // Print settings
        System.out.println("\nSettings:");
        // Throws NullPointerException if getSettings() returns null, a case validateIndicator only
        // warns about.
        for (Map.Entry<String, Object> entry : indicator.getSettings().entrySet()) {
            System.out.printf("  %s: %s\n", entry.getKey(), entry.getValue());
        }
        
        System.out.println("------ End of Details ------\n");
    }
    
    /**
     * Validates an indicator's configuration and data.
     * 
     * @param indicator The indicator to validate
     * @return true if valid, false otherwise
     */
    public static boolean validateIndicator(Indicator indicator) {
        // Returns false only for errors; warnings such as a non-positive history size or null
        // settings still leave the indicator valid.
        boolean isValid = true;
        
        System.out.println("\n------ Validating Indicator ------");
        // getName() is printed before the null check, so a null name shows as "null" here.
        System.out.printf("Indicator: %s\n", indicator.getName());
        
        // Check basic properties
        if (indicator.getName() == null || indicator.getName().isEmpty()) {
            System.out.println("ERROR: Indicator name is null or empty");
            isValid = false;
        }
        
        if (indicator.getId() == null || indicator.getId().isEmpty()) {
            System.out.println("ERROR: Indicator ID is null or empty");
            isValid = false;
        }
        
        if (indicator.getIndicatorType() == null) {
            System.out.println("ERROR: Indicator type is null");
            isValid = false;
        }
        
        // Check required history size
        if (indicator.getRequiredHistorySize() <= 0) {
            System.out.println("WARNING: Required history size is not positive");
            // Not marking as invalid, but flagging as warning
        }
        
        // Check settings
        try {
            Map<String, Object> settings = indicator.getSettings();
            if (settings == null) {
                System.out.println("WARNING: Settings returned null");
            }
        } catch (Exception e) {
            System.out.println("ERROR: Failed to get settings: " + e.getMessage());
            isValid = false;
        }
        
        if (isValid) {
            System.out.println("✓ Indicator is valid");
        } else {
            System.out.println("✗ Indicator has validation errors");
        }
        
        System.out.println("------ End of Validation ------\n");
        
        return isValid;
    }
    
    /**
     * Groups indicators by their type.
     * 
     * @param indicators List of indicators
     * @return Map of indicators grouped by type
     */
    public static Map<IndicatorType, List<Indicator>> groupByType(List<Indicator> indicators) {
        // Indicators with a null type appear in no group; each list keeps the input order.
        Map<IndicatorType, List<Indicator>> grouped = new HashMap<>();
        
        for (Indicator indicator : indicators) {
            IndicatorType type = indicator.getIndicatorType();
            if (type != null) {
                grouped.computeIfAbsent(type, k -> new ArrayList<>()).add(indicator);
            }
        }
        
        return grouped;
    }
    
    /**
     * Finds indicators with duplicate names.
     * 
     * @param indicators List of indicators to check
     * @return List of indicators with duplicate names
     */
    public static List<Indicator> findDuplicates(List<Indicator> indicators) {
        List<Indicator> duplicates = new ArrayList<>();
        // A null name is counted like any other key because HashMap accepts a null key.
        Map<String, Integer> nameCount = new HashMap<>();
        
        // Count occurrences of each name
        for (Indicator indicator : indicators) {
            String name = indicator.getName();
            nameCount.put(name, nameCount.getOrDefault(name, 0) + 1);
        }
        
        // Find indicators with duplicate names
        for (Indicator indicator : indicators) {
            // Every entry that shares a name is returned, not just the extras; two "RSI" entries
            // give a list of two.
            if (nameCount.get(indicator.getName()) > 1) {
                duplicates.add(indicator);
            }
        }
        
        return duplicates;
    }
}
