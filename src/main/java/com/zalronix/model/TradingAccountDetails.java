/*
 * Holds the login credentials, account setup choices and balance figures for one trading account,
 * filled from forms through the constructors and setters. Each constructor fills the fields it
 * does not receive with fixed defaults. `getLeverageAsInt` and the formatting helpers fall back to
 * 100 or "USD" when the data is missing. `toAccountDetails` and `fromAccountDetails` convert to
 * and from the `AccountDetails` model, passing the account number through a username when it is
 * not numeric. Two instances are equal when their account number and username match, whatever the
 * balances.
 */
package com.zalronix.model;

/**
 * Model class for trading account details
 * Stores information from login and account setup forms and includes financial statistics when available
 */
public class TradingAccountDetails {
    // Login information
    private String username;
    /**
     * Kept as the string given; `toString` prints a placeholder in place of this value.
     */
    private String password;
    private String server;
    private String brokerName;

    // Account setup information
    private String accountType;
    private String leverage;
    private String currency;
    private String tradingPlatform;
    private boolean newslettersSubscribed;
    private double deposit;

    // Financial statistics
    private Long accountNumber;
    private double balance;
    private double equity;
    private double credit;

    /**
     * Default constructor initializing with default values
     */
    public TradingAccountDetails() {
        // Initialize credentials as null - will be set by login
        this.username = null;
        this.password = null;
        this.server = null;
        // Every constructor sets this same fixed broker name; only `setBrokerName` changes it.
        this.brokerName = "B.S. Trade Platform";

        // Initialize with default values
        this.accountType = "Default";
        // `getLeverageAsInt` parses this default as 100.
        this.leverage = "1:100";
        this.currency = "USD";
        this.tradingPlatform = "MT5";
        this.newslettersSubscribed = false;
        this.deposit = 0;
        this.accountNumber = null;
        this.balance = 0;
        this.equity = 0;
        this.credit = 0;
    }

    /**
     * Constructor for account setup only
     *
     * @param accountType    The type of account
     * @param leverage       The leverage string (e.g., "1:100")
     * @param currency       The account currency
     * @param tradingPlatform The trading platform
     * @param newslettersSubscribed Whether the user subscribes to newsletters
     */
    public TradingAccountDetails(String accountType, String leverage, String currency,
                                 String tradingPlatform, boolean newslettersSubscribed) {
        // Credentials stay null until set, so `toAccountDetails` leaves the account number unset
        // unless `setAccountNumber` or `setUsername` is called.
        this.accountType = accountType;
        this.leverage = leverage;
        this.currency = currency;
        this.tradingPlatform = tradingPlatform;
        this.newslettersSubscribed = newslettersSubscribed;

        // Credentials will be set by login
        this.username = null;
        this.password = null;
        this.server = null;
        this.brokerName = "B.S. Trade Platform";
        this.deposit = 0;
        this.accountNumber = null;
        this.balance = 0;
        this.equity = 0;
        this.credit = 0;
    }

    /**
     * Constructor for login only
     *
     * @param username Login username
     * @param password Login password
     * @param server   Server name
     */
    public TradingAccountDetails(String username, String password, String server) {
        this.username = username;
        this.password = password;
        this.server = server;
        this.brokerName = "B.S. Trade Platform";

        // Set defaults for account setup
        this.accountType = "Unknown";
        this.leverage = "Unknown";
        this.currency = "Unknown";
        this.tradingPlatform = "Unknown";
        this.newslettersSubscribed = false;
        this.deposit = 0;
        this.accountNumber = null;
        this.balance = 0;
        this.equity = 0;
        this.credit = 0;
    }

    /**
     * Full constructor
     */
    public TradingAccountDetails(String username, String password, String server,
                                 String accountType, String leverage, String currency,
                                 String tradingPlatform, boolean newslettersSubscribed,
                                 double deposit) {
        // The only constructor that accepts a deposit; every other one sets it to 0.
        this.username = username;
        this.password = password;
        this.server = server;
        this.brokerName = "B.S. Trade Platform";

        this.accountType = accountType;
        this.leverage = leverage;
        this.currency = currency;
        this.tradingPlatform = tradingPlatform;
        this.newslettersSubscribed = newslettersSubscribed;
        this.deposit = deposit;
        this.accountNumber = null;
        this.balance = 0;
        this.equity = 0;
        this.credit = 0;
    }

    // Getters for login information
    public String getUsername() {
        return username;
    }
    public String getPassword() {
        return password;
    }
    public String getServer() {
        return server;
    }
    public String getBrokerName() {
        return brokerName;
    }

    // Getters for account setup information
    public String getAccountType() {
        return accountType;
    }
    public String getLeverage() {
        return leverage;
    }
    public String getCurrency() {
        return currency;
    }
    public String getTradingPlatform() {
        return tradingPlatform;
    }
    public boolean isNewslettersSubscribed() {
        return newslettersSubscribed;
    }
    public double getDeposit() {
        return deposit;
    }

    // Getters for financial statistics
    public Long getAccountNumber() {
        return accountNumber;
    }
    public double getBalance() {
        return balance;
    }
    public double getEquity() {
        return equity;
    }
    public double getCredit() {
        return credit;
    }

    /**
     * Get leverage as integer
     * @return Leverage value as integer (e.g., 100 for "1:100")
     */
    public int getLeverageAsInt() {
        // Takes the part after the first colon. "1:500" gives 500 and "2:1:5" gives 1. "100" (no
        // colon), "1:" (split leaves one element, so the index fails) and "1:x" (parse fails) all
        // fall back to 100.
        if (leverage == null || !leverage.contains(":")) return 100; // Default
        try {
            return Integer.parseInt(leverage.split(":")[1]);
        } catch (Exception e) {
            return 100; // Default fallback
        }
    }

    // Setters
    public void setUsername(String username) {
        this.username = username;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public void setServer(String server) {
        this.server = server;
    }
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
    public void setLeverage(String leverage) {
        this.leverage = leverage;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public void setTradingPlatform(String tradingPlatform) {
        this.tradingPlatform = tradingPlatform;
    }
    public void setIsNewslettersSubscribed(boolean newslettersSubscribed) {
        this.newslettersSubscribed = newslettersSubscribed;
    }
    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    // Setters for financial statistics
    public void setAccountNumber(Long accountNumber) {
        this.accountNumber = accountNumber;
    }
    public void setBalance(double balance) {
        this.balance = balance;
    }
    public void setEquity(double equity) {
        this.equity = equity;
    }
    public void setCredit(double credit) {
        this.credit = credit;
    }

    // Helper methods
    public boolean hasFinancialData() {
        // Needs an account number and at least one strictly positive figure. A zero balance with
        // no equity or credit, or a known balance without an account number, returns false.
        return accountNumber != null && (balance > 0 || equity > 0 || credit > 0);
    }

    public String getFormattedBalance() {
        // Example: balance 1234.5 with currency "EUR" gives "1234.50 EUR". A null currency shows
        // as "USD", and the decimal separator follows the default locale.
        return String.format("%.2f %s", balance, currency != null ? currency : "USD");
    }

    public String getFormattedEquity() {
        return String.format("%.2f %s", equity, currency != null ? currency : "USD");
    }

    public String getFormattedCredit() {
        return String.format("%.2f %s", credit, currency != null ? currency : "USD");
    }

    /**
     * Validate if all account setup information is valid
     */
    public boolean isValid() {
        // Only the setup fields are checked; credentials, deposit and balances do not affect the
        // result.
        return accountType != null && !accountType.isEmpty() &&
                leverage != null && !leverage.isEmpty() &&
                currency != null && !currency.isEmpty() &&
                tradingPlatform != null && !tradingPlatform.isEmpty();
    }

    /**
     * Convert to AccountDetails
     */
    public AccountDetails toAccountDetails() {
        // The account number is preferred over the username. When both are null, the target's
        // account number is never set. A null currency or leverage is replaced with "USD" or
        // "1:100".
        AccountDetails details = new AccountDetails();
        details.setBalance(balance);
        details.setEquity(equity);
        details.setCredit(credit);
        details.setCurrency(currency != null ? currency : "USD");

        // Set account number from either accountNumber or username
        if (accountNumber != null) {
            details.setAccountNumber(accountNumber.toString());
        } else if (username != null) {
            details.setAccountNumber(username);
        }

        details.setLeverage(leverage != null ? leverage : "1:100");
        return details;
    }

    /**
     * Create from AccountDetails
     */
    public static TradingAccountDetails fromAccountDetails(AccountDetails details) {
        // The result starts from the default constructor, so its setup fields hold those defaults.
        // Currency and leverage are copied as-is, even when null. Example: "12345" sets both the
        // account number 12345 and the username "12345", while "trader01" fails to parse and sets
        // only the username.
        TradingAccountDetails result = new TradingAccountDetails();
        result.setBalance(details.getBalance());
        result.setEquity(details.getEquity());
        result.setCredit(details.getCredit());
        result.setCurrency(details.getCurrency());
        result.setLeverage(details.getLeverage());

        if (details.getAccountNumber() != null) {
            try {
                // Try to parse as Long for accountNumber
                result.setAccountNumber(Long.parseLong(details.getAccountNumber()));
                // Also keep it as username
                result.setUsername(details.getAccountNumber());
            } catch (NumberFormatException e) {
                // If not a number, treat as username
                result.setUsername(details.getAccountNumber());
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Prints every field except the password, which shows as a placeholder when set and as
        // "null" when not.
        return "TradingAccountDetails{" +
                "username='" + username + '\'' +
                ", password='" + (password != null ? "[PROTECTED]" : "null") + '\'' +
                ", server='" + server + '\'' +
                ", brokerName='" + brokerName + '\'' +
                ", accountType='" + accountType + '\'' +
                ", leverage='" + leverage + '\'' +
                ", currency='" + currency + '\'' +
                ", tradingPlatform='" + tradingPlatform + '\'' +
                ", newslettersSubscribed=" + newslettersSubscribed +
                ", deposit=" + deposit +
                ", accountNumber=" + accountNumber +
                ", balance=" + balance +
                ", equity=" + equity +
                ", credit=" + credit +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TradingAccountDetails that = (TradingAccountDetails) o;

        // Only the account number and username take part in equality. Two instances with both
        // account numbers null and the same username are equal, even if their balances differ.
        if (accountNumber != null ? !accountNumber.equals(that.accountNumber) : that.accountNumber != null)
            return false;
        return username != null ? username.equals(that.username) : that.username == null;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields `equals` compares, so equal instances always share a
        // hash.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (accountNumber != null ? accountNumber.hashCode() : 0);
        return result;
    }
}
