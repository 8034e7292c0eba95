/*
 * Mutable holder for one instrument's contract settings, filled and read field by field through
 * plain accessor pairs. There is no validation, no defaults and no derived value, so an unset
 * instance holds null in every text field and 0 in every numeric one. The weekday section is
 * fourteen independent strings, a quotes and a trade value for each day from Sunday to Saturday,
 * with no format imposed on them.
 */
package com.zalronix.model;

public class ContractSpecification {
    /**
     * Kept as text, so any numeric use of the spread needs parsing by the caller, and null must be
     * handled.
     */
    private String spreads;
    /**
     * A plain int with no range check; a negative or unset value is stored as 0 or as given.
     */
    private int digits;
    private int stopsLevel;
    /**
     * Stored as int, so a fractional contract size cannot be held here and must be rounded by the
     * caller before setting.
     */
    private int contractSize;
    private String marginCurrency;
    private String profitCalculationMode;
    private String marginCalculationMode;
    /**
     * Both margin values are doubles stored exactly as passed; nothing relates them to the
     * calculation mode strings.
     */
    private double marginHedge;
    private double marginPercentage;
    private String trade;
    private String execution;
    private String gtcMode;
    /**
     * The three volume limits are independent, and nothing checks that minimal does not exceed
     * maximal or that the step is positive, so callers must check them before use.
     */
    private double minimalVolume;
    private double maximalVolume;
    private double volumeStep;
    private String swapType;
    /**
     * Swap values are ints, so a fractional swap has to be converted before it is set, and the
     * loss of its fraction is the caller's concern.
     */
    private int swapLong;
    private int swapShort;
    /**
     * Held as free text like the other mode fields, so comparisons against it depend on the exact
     * string the loader supplied.
     */
    private String threeDaysSwap;
    /**
     * Every weekday has a quotes and a trade string, kept apart so a day's quote setting can
     * differ from its trade setting.
     */
    private String sundayQuotes;
    private String sundayTrade;
    private String mondayQuotes;
    private String mondayTrade;
    private String tuesdayQuotes;
    private String tuesdayTrade;
    private String wednesdayQuotes;
    private String wednesdayTrade;
    private String thursdayQuotes;
    private String thursdayTrade;
    private String fridayQuotes;
    private String fridayTrade;
    private String saturdayQuotes;
    private String saturdayTrade;

    // Getters and Setters
    public String getSpreads() { return spreads; }
    public void setSpreads(String spreads) { this.spreads = spreads; }

    public int getDigits() { return digits; }
    public void setDigits(int digits) { this.digits = digits; }

    public int getStopsLevel() { return stopsLevel; }
    public void setStopsLevel(int stopsLevel) { this.stopsLevel = stopsLevel; }

    public int getContractSize() { return contractSize; }
    public void setContractSize(int contractSize) { this.contractSize = contractSize; }

    public String getMarginCurrency() { return marginCurrency; }
    public void setMarginCurrency(String marginCurrency) { this.marginCurrency = marginCurrency; }

    public String getProfitCalculationMode() { return profitCalculationMode; }
    public void setProfitCalculationMode(String profitCalculationMode) { this.profitCalculationMode = profitCalculationMode; }

    public String getMarginCalculationMode() { return marginCalculationMode; }
    public void setMarginCalculationMode(String marginCalculationMode) { this.marginCalculationMode = marginCalculationMode; }

    public double getMarginHedge() { return marginHedge; }
    public void setMarginHedge(double marginHedge) { this.marginHedge = marginHedge; }

    public double getMarginPercentage() { return marginPercentage; }
    public void setMarginPercentage(double marginPercentage) { this.marginPercentage = marginPercentage; }

    public String getTrade() { return trade; }
    public void setTrade(String trade) { this.trade = trade; }

    public String getExecution() { return execution; }
    public void setExecution(String execution) { this.execution = execution; }

    public String getGtcMode() { return gtcMode; }
    public void setGtcMode(String gtcMode) { this.gtcMode = gtcMode; }

    public double getMinimalVolume() { return minimalVolume; }
    public void setMinimalVolume(double minimalVolume) { this.minimalVolume = minimalVolume; }

    public double getMaximalVolume() { return maximalVolume; }
    public void setMaximalVolume(double maximalVolume) { this.maximalVolume = maximalVolume; }

    public double getVolumeStep() { return volumeStep; }
    public void setVolumeStep(double volumeStep) { this.volumeStep = volumeStep; }

    public String getSwapType() { return swapType; }
    public void setSwapType(String swapType) { this.swapType = swapType; }

    public int getSwapLong() { return swapLong; }
    public void setSwapLong(int swapLong) { this.swapLong = swapLong; }

    public int getSwapShort() { return swapShort; }
    public void setSwapShort(int swapShort) { this.swapShort = swapShort; }

    public String getThreeDaysSwap() { return threeDaysSwap; }
    public void setThreeDaysSwap(String threeDaysSwap) { this.threeDaysSwap = threeDaysSwap; }

    /**
     * Each weekday accessor pair has the same shape and is independent; setting a day's trade
     * string leaves its quotes string unchanged.
     */
    public String getSundayQuotes() { return sundayQuotes; }
    public void setSundayQuotes(String sundayQuotes) { this.sundayQuotes = sundayQuotes; }

    public String getSundayTrade() { return sundayTrade; }
    public void setSundayTrade(String sundayTrade) { this.sundayTrade = sundayTrade; }

    public String getMondayQuotes() { return mondayQuotes; }
    public void setMondayQuotes(String mondayQuotes) { this.mondayQuotes = mondayQuotes; }

    public String getMondayTrade() { return mondayTrade; }
    public void setMondayTrade(String mondayTrade) { this.mondayTrade = mondayTrade; }

    public String getTuesdayQuotes() { return tuesdayQuotes; }
    public void setTuesdayQuotes(String tuesdayQuotes) { this.tuesdayQuotes = tuesdayQuotes; }

    public String getTuesdayTrade() { return tuesdayTrade; }
    public void setTuesdayTrade(String tuesdayTrade) { this.tuesdayTrade = tuesdayTrade; }

    public String getWednesdayQuotes() { return wednesdayQuotes; }
    public void setWednesdayQuotes(String wednesdayQuotes) { this.wednesdayQuotes = wednesdayQuotes; }

    public String getWednesdayTrade() { return wednesdayTrade; }
    public void setWednesdayTrade(String wednesdayTrade) { this.wednesdayTrade = wednesdayTrade; }

    public String getThursdayQuotes() { return thursdayQuotes; }
    public void setThursdayQuotes(String thursdayQuotes) { this.thursdayQuotes = thursdayQuotes; }

    public String getThursdayTrade() { return thursdayTrade; }
    public void setThursdayTrade(String thursdayTrade) { this.thursdayTrade = thursdayTrade; }

    public String getFridayQuotes() { return fridayQuotes; }
    public void setFridayQuotes(String fridayQuotes) { this.fridayQuotes = fridayQuotes; }

    public String getFridayTrade() { return fridayTrade; }
    public void setFridayTrade(String fridayTrade) { this.fridayTrade = fridayTrade; }

    public String getSaturdayQuotes() { return saturdayQuotes; }
    public void setSaturdayQuotes(String saturdayQuotes) { this.saturdayQuotes = saturdayQuotes; }

    /**
     * Saturday closes the set that Sunday opens; there is no lookup by day index, so code covering
     * the whole week must call all seven getters by name.
     */
    public String getSaturdayTrade() { return saturdayTrade; }
    public void setSaturdayTrade(String saturdayTrade) { this.saturdayTrade = saturdayTrade; }
}
