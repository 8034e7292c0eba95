/*
 * Mutable record of one symbol's settings, filled field by field through setters because the only
 * constructor takes no arguments. Every field has a setter, but only symbol, digits, the lot
 * limits and step, contract size, base currency, spread, the swaps and visibility can be read back
 * here. Numbers start at zero and objects at null until set, and no setter checks its value.
 */
package com.zalronix.model;

/**
 * SymbolInfo - one tradable symbol of a folder, as the server's symbol data describes it.
 */
public class SymbolInfo {

    /**
     * Boxed so it can be null while unset.
     */
    private Long id;
    private String symbol;
    private String name;
    private String description;
    private String category;
    private String subCategory;
    private Long folderId;
    private String folderName;
    private String baseCurrency;
    private String quoteCurrency;
    /**
     * Decimal places of prices; getDigitsForSymbol in the Market Watch treats 0 as unset and
     * judges the digits from the price level instead.
     */
    private int digits;
    private double contractSize;
    /**
     * minLot, maxLot and lotStep are stored as given, with nothing here relating one to another.
     */
    private double minLot;
    private double maxLot;
    private double lotStep;
    private double tickSize;
    private double tickValue;
    private double spread;
    private double swapLong;
    private double swapShort;
    private double commission;
    private int maxLeverage;
    private boolean active;
    /**
     * visible and active are separate flags; nothing here ties one to the other.
     */
    private boolean visible;
    private String color;
    private String iconUrl;
    private int displayOrder;

    public SymbolInfo() {
    }

    public String getSymbol() { return symbol; }
    public int getDigits() { return digits; }
    public double getContractSize() { return contractSize; }
    public double getLotStep() { return lotStep; }
    public boolean isVisible() { return visible; }
    public String getBaseCurrency() { return baseCurrency; }
    public double getMinLot() { return minLot; }
    public double getMaxLot() { return maxLot; }
    public double getSpread() { return spread; }
    public double getSwapLong() { return swapLong; }
    public double getSwapShort() { return swapShort; }

    public void setId(Long id) { this.id = id; }
    public void setSymbol(String symbol) { this.symbol = symbol; }
    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setCategory(String category) { this.category = category; }
    public void setSubCategory(String subCategory) { this.subCategory = subCategory; }
    public void setFolderId(Long folderId) { this.folderId = folderId; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
    public void setBaseCurrency(String baseCurrency) { this.baseCurrency = baseCurrency; }
    public void setQuoteCurrency(String quoteCurrency) { this.quoteCurrency = quoteCurrency; }
    public void setDigits(int digits) { this.digits = digits; }
    public void setContractSize(double contractSize) { this.contractSize = contractSize; }
    public void setMinLot(double minLot) { this.minLot = minLot; }
    public void setMaxLot(double maxLot) { this.maxLot = maxLot; }
    public void setLotStep(double lotStep) { this.lotStep = lotStep; }
    public void setTickSize(double tickSize) { this.tickSize = tickSize; }
    public void setTickValue(double tickValue) { this.tickValue = tickValue; }
    public void setSpread(double spread) { this.spread = spread; }
    public void setSwapLong(double swapLong) { this.swapLong = swapLong; }
    public void setSwapShort(double swapShort) { this.swapShort = swapShort; }
    public void setCommission(double commission) { this.commission = commission; }
    public void setMaxLeverage(int maxLeverage) { this.maxLeverage = maxLeverage; }
    public void setActive(boolean active) { this.active = active; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setColor(String color) { this.color = color; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
}
