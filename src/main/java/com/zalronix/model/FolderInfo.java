/*
 * A mutable folder of SymbolInfo entries with metadata, display flags and a cached symbol count.
 * The no-argument constructor creates the list and flags, and the other constructor chains to it,
 * so every new folder starts visible, collapsed, user-level and empty. addSymbol, removeSymbol and
 * setSymbols keep the cached count equal to the list size. getSymbolCount reads the live list and
 * uses the cache only when the list is null.
 */
package com.zalronix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * FolderInfo - model for a symbol folder
 */
public class FolderInfo {

    // Basic folder information
    private Long id;
    private String folderName;
    private String folderCode;
    private String description;
    private String icon; // Icon code (emoji)
    private String color; // Color code (hex)

    // Display and organization
    private int displayOrder;
    private boolean isVisible;
    private boolean isExpanded;
    private boolean isSystemFolder; // System vs user folder

    // Symbols in this folder
    private List<SymbolInfo> symbols;
    private int symbolCount; // Cached count

    // Default constructor
    public FolderInfo() {
        // The list is created here, so the helper methods start with a non-null, empty list.
        this.symbols = new ArrayList<>();
        this.isVisible = true;
        this.isExpanded = false;
        this.isSystemFolder = false;
    }

    // Constructor with basic info
    public FolderInfo(Long id, String folderName, String folderCode) {
        // this() must run first so the list and flags are set before id, name and code are
        // assigned.
        this();
        this.id = id;
        this.folderName = folderName;
        this.folderCode = folderCode;
    }

    // Getters and Setters

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getFolderName() { return folderName; }
    public void setFolderName(String folderName) { this.folderName = folderName; }

    public String getFolderCode() { return folderCode; }
    public void setFolderCode(String folderCode) { this.folderCode = folderCode; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }

    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }

    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }

    public boolean isVisible() { return isVisible; }
    public void setVisible(boolean visible) { isVisible = visible; }

    public boolean isExpanded() { return isExpanded; }
    public void setExpanded(boolean expanded) { isExpanded = expanded; }

    public boolean isSystemFolder() { return isSystemFolder; }
    public void setSystemFolder(boolean systemFolder) { isSystemFolder = systemFolder; }

    /**
     * Returns the live list, not a copy; items added through it skip the cached count, though
     * getSymbolCount still reports the real size.
     */
    public List<SymbolInfo> getSymbols() { return symbols; }
    public void setSymbols(List<SymbolInfo> symbols) {
        // A null argument becomes an empty list, so after this the getter does not return null.
        this.symbols = symbols != null ? symbols : new ArrayList<>();
        this.symbolCount = this.symbols.size(); // Update cached count
    }

    public int getSymbolCount() {
        return symbols != null ? symbols.size() : symbolCount;
    }

    /**
     * While a list is held, getSymbolCount returns its size, so a value set here is reported only
     * when no list is present.
     */
    public void setSymbolCount(int symbolCount) {
        this.symbolCount = symbolCount;
    }

    // Helper methods

    /**
     * Add symbol to this folder
     */
    public void addSymbol(SymbolInfo symbol) {
        if (symbols == null) {
            symbols = new ArrayList<>();
        }
        // List.contains compares with equals, so a symbol equal to one already present is skipped
        // and the count stays the same.
        if (!symbols.contains(symbol)) {
            symbols.add(symbol);
            symbolCount = symbols.size();
        }
    }

    /**
     * Remove symbol from this folder
     */
    public void removeSymbol(String symbolName) {
        if (symbols != null) {
            // Removes every entry whose name equals symbolName exactly and case-sensitively, not
            // just the first; no match leaves the list unchanged.
            symbols.removeIf(symbol -> symbol.getSymbol().equals(symbolName));
            symbolCount = symbols.size();
        }
    }

    /**
     * Get visible symbols only
     */
    public List<SymbolInfo> getVisibleSymbols() {
        if (symbols == null) return new ArrayList<>();

        // Stream.toList returns an unmodifiable list, so callers cannot add to or remove from the
        // result.
        return symbols.stream()
                .filter(SymbolInfo::isVisible)
                .toList();
    }

    /**
     * Get display name with symbol count
     */
    public String getDisplayNameWithCount() {
        // A folder named "Forex" holding 3 symbols gives "Forex (3)"; a null name prints as "null
        // (3)".
        return folderName + " (" + getSymbolCount() + ")";
    }

    /**
     * Get icon for display (with fallback)
     */
    public String getIconOrDefault() {
        // An empty icon string counts as unset and falls through to the code-based default.
        if (icon != null && !icon.isEmpty()) {
            return icon;
        }

        // Default icons based on folder code
        return switch (folderCode != null ? folderCode : "") {
            // A null folder code is switched as an empty string, because switching on a null
            // String throws. Codes match case-sensitively, so "forex" gets the generic folder
            // icon.
            case "FOREX" -> "💱";
            case "CRYPTO" -> "₿";
            case "STOCKS" -> "📈";
            case "METALS" -> "🥇";
            case "INDICES" -> "📊";
            case "COMMODITIES" -> "🛢️";
            default -> "📁";
        };
    }

    @Override
    public String toString() {
        // Uses getSymbolCount so the printed count matches the live list.
        return "FolderInfo{" +
                "folderName='" + folderName + '\'' +
                ", symbolCount=" + getSymbolCount() +
                '}';
    }
}
