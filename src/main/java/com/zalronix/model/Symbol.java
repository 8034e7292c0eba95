/*
 * Models a tradable instrument, combining live quote state (bid, ask, high, low, timestamp) with
 * contract settings such as contract size, lot limits, pip position and swaps, whose defaults come
 * from field initialisers. Each constructor first runs the no-arg one and then sets the quote or
 * contract fields it takes. Constructors and setters keep name and symbolName equal. Mid price,
 * spread in pips and the category tests are computed from the current fields on each call, not
 * stored.
 */
package com.zalronix.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Represents a trading symbol (Forex pair, CFD, etc.)
 */
public class Symbol {
    private String symbolName;
    private double bidPrice;
    private double askPrice;
    private double highPrice;
    private double lowPrice;
    private LocalDateTime timestamp;
    
    // Additional symbol properties
    private String name;
    private String description;
    private String category;
    /**
     * These defaults survive every constructor unless overwritten. Only the name/category
     * constructor replaces contractSize, and no constructor touches the currency, lot or pip
     * settings.
     */
    private BigDecimal contractSize = new BigDecimal("100000");
    private String baseCurrency = "USD";
    private String quoteCurrency = "USD";
    private BigDecimal minLot = new BigDecimal("0.01");
    private BigDecimal maxLot = new BigDecimal("100.00");
    private BigDecimal lotStep = new BigDecimal("0.01");
    /**
     * Number of decimal places that make one pip; getSpreadPips multiplies the raw spread by 10 to
     * this power.
     */
    private int pipPosition = 5;
    /**
     * No default, so both swaps are null until their setters run.
     */
    private BigDecimal swapLong;
    private BigDecimal swapShort;
    private boolean isActive = true;
    private boolean isTradingEnabled = true;
    
    public Symbol() {
        // These explicit zeros equal Java's default for double; the full-quote constructor
        // overwrites them.
        this.highPrice = 0;
        this.lowPrice = 0;
    }
    
    public Symbol(String symbolName, double bidPrice, double askPrice) {
        this();
        this.symbolName = symbolName;
        this.name = symbolName;
        this.bidPrice = bidPrice;
        this.askPrice = askPrice;
        // The timestamp is taken when the object is built. The name/category constructor sets
        // none, leaving it null until updatePrices or setTimestamp runs.
        this.timestamp = LocalDateTime.now();
    }
    
    public Symbol(String symbolName, double bidPrice, double askPrice, double highPrice, double lowPrice, LocalDateTime timestamp) {
        this();
        this.symbolName = symbolName;
        this.name = symbolName;
        this.bidPrice = bidPrice;
        this.askPrice = askPrice;
        this.highPrice = highPrice;
        this.lowPrice = lowPrice;
        this.timestamp = timestamp;
    }
    
    public Symbol(String name, String category, BigDecimal contractSize) {
        this();
        this.name = name;
        this.symbolName = name;  // Set symbolName to match name for consistency
        this.category = category;
        // A null argument replaces the default too, and toString then prints 100000 in its place.
        this.contractSize = contractSize;
    }
    
    // Setter for symbolName that also updates name (for consistency)
    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
        this.name = symbolName;  // Keep them in sync
    }
    
    // Setter for name that also updates symbolName (for consistency)
    public void setName(String name) {
        this.name = name;
        this.symbolName = name;  // Keep them in sync
    }
    
    // Calculate mid price
    public double getMidPrice() {
        // Example: bid 1.1000 and ask 1.1002 give 1.1001, subject to double rounding.
        return (bidPrice + askPrice) / 2.0;
    }
    
    public BigDecimal getMidPriceBD() {
        // new BigDecimal(double) keeps the exact binary value of the double, so a mid of 1.1001
        // comes out with many more digits than four decimals.
        return new BigDecimal(getMidPrice());
    }
    
    // Calculate spread in pips
    public double getSpreadPips() {
        double spread = askPrice - bidPrice;
        // Example with the default pipPosition of 5: ask 1.10012 and bid 1.10000 give 0.00012 ×
        // 100000, about 12 pips, since double arithmetic can leave a tiny remainder. If ask is
        // below bid, the result is negative.
        return spread * Math.pow(10, pipPosition);
    }
    
    // Check if symbol is forex
    public boolean isForex() {
        // Matching is a case-insensitive substring test, so "Forex Majors" counts. The category
        // tests are independent, so one category string can satisfy more than one of them.
        return category != null && category.toUpperCase().contains("FOREX");
    }
    
    // Check if symbol is CFD
    public boolean isCFD() {
        // Any of the three keywords qualifies, for example "Index" or "Commodity Futures"; a null
        // category fails all three.
        return category != null && 
               (category.toUpperCase().contains("CFD") || 
                category.toUpperCase().contains("INDEX") || 
                category.toUpperCase().contains("COMMODITY"));
    }
    
    // Check if symbol is cryptocurrency
    public boolean isCrypto() {
        return category != null && category.toUpperCase().contains("CRYPTO");
    }
    
    // Method to update prices
    public void updatePrices(double newBidPrice, double newAskPrice) {
        this.bidPrice = newBidPrice;
        this.askPrice = newAskPrice;
        // Only this method refreshes the timestamp on a price change; updatePriceRange and the
        // single-price setters leave it as it was.
        this.timestamp = LocalDateTime.now();
    }

    // Method to update price range
    public void updatePriceRange(double newHighPrice, double newLowPrice) {
        // Stored as given, independently of the current bid and ask.
        this.highPrice = newHighPrice;
        this.lowPrice = newLowPrice;
    }
    
    // Getters
    public String getSymbolName() {
        return symbolName;
    }

    public double getBidPrice() {
        return bidPrice;
    }

    public double getAskPrice() {
        return askPrice;
    }

    public double getHighPrice() {
        return highPrice;
    }

    public double getLowPrice() {
        return lowPrice;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }
    
    // Setters
    public void setBidPrice(double bidPrice) {
        // Unlike updatePrices, these setters leave the timestamp unchanged.
        this.bidPrice = bidPrice;
    }

    public void setAskPrice(double askPrice) {
        this.askPrice = askPrice;
    }

    public void setHighPrice(double highPrice) {
        this.highPrice = highPrice;
    }

    public void setLowPrice(double lowPrice) {
        this.lowPrice = lowPrice;
    }
    
    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
    
    public String getName() {
        // Falls back to symbolName, though constructors and setters keep the two equal. After the
        // no-arg constructor, both are null.
        return name != null ? name : symbolName;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getCategory() {
        return category;
    }
    
    public BigDecimal getContractSize() {
        return contractSize;
    }
    
    public String getBaseCurrency() {
        return baseCurrency;
    }
    
    public String getQuoteCurrency() {
        return quoteCurrency;
    }
    
    public BigDecimal getMinLot() {
        return minLot;
    }
    
    public BigDecimal getMaxLot() {
        return maxLot;
    }
    
    public BigDecimal getLotStep() {
        return lotStep;
    }
    
    public int getPipPosition() {
        return pipPosition;
    }
    
    public BigDecimal getSwapLong() {
        return swapLong;
    }
    
    public BigDecimal getSwapShort() {
        return swapShort;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    public boolean isTradingEnabled() {
        return isTradingEnabled;
    }
    
    // Setters for additional properties
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public void setContractSize(BigDecimal contractSize) {
        this.contractSize = contractSize;
    }
    
    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }
    
    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }
    
    public void setMinLot(BigDecimal minLot) {
        this.minLot = minLot;
    }
    
    public void setMaxLot(BigDecimal maxLot) {
        this.maxLot = maxLot;
    }
    
    public void setLotStep(BigDecimal lotStep) {
        this.lotStep = lotStep;
    }
    
    public void setPipPosition(int pipPosition) {
        this.pipPosition = pipPosition;
    }
    
    public void setSwapLong(BigDecimal swapLong) {
        this.swapLong = swapLong;
    }
    
    public void setSwapShort(BigDecimal swapShort) {
        this.swapShort = swapShort;
    }
    
    public void setActive(boolean active) {
        this.isActive = active;
    }
    
    public void setTradingEnabled(boolean tradingEnabled) {
        this.isTradingEnabled = tradingEnabled;
    }
    
    @Override
    public String toString() {
        // Prices always print with five decimals whatever pipPosition is, and a null contractSize
        // prints as 100000, the same as the field default.
        return String.format("Symbol{name='%s', bid=%.5f, ask=%.5f, contract=%.0f}", 
                           getName(), bidPrice, askPrice, 
                           contractSize != null ? contractSize.doubleValue() : 100000.0);
    }
}
