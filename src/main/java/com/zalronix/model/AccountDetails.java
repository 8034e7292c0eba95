/*
 * Holds one snapshot of a trading account's figures (balance, equity, margin, credit, volume,
 * profit) plus leverage and server-mode text. It is filled through one of five constructors, or
 * through setters after the no-argument one. Unless a constructor receives them, the additional
 * fields start at zero, leverage "1:500" and mode "LIVE". The utility methods derive sums, flags
 * and display strings from the stored fields and never write back to them.
 */
package com.zalronix.model;

public class AccountDetails {
    private double balance;
    private double equity;
    private double margin;
    private double freeMargin;
    private double marginLevel;
    private String currency;
    private String accountNumber;
    
    // Campos adicionales de la cuenta
    private double credit;
    private double totalVolume;
    private double profit;
    /**
     * Leverage is kept as ratio text, and getLeverageAsInt reads only the part after the colon, so
     * anything set here should keep the "1:N" shape to give a number other than 500.
     */
    private String leverage;      // Formato: "1:500"
    private String serverMode;

    // Constructor básico
    public AccountDetails(double balance, double equity, double margin, double freeMargin,
            double marginLevel, String currency, String accountNumber) {
        this.balance = balance;
        this.equity = equity;
        this.margin = margin;
        this.freeMargin = freeMargin;
        this.marginLevel = marginLevel;
        this.currency = currency;
        this.accountNumber = accountNumber;
        // The additional fields are not parameters of this constructor, so they get the same
        // defaults as the no-argument constructor.
        this.credit = 0.0;
        this.totalVolume = 0.0;
        this.profit = 0.0;
        this.leverage = "1:500";
        this.serverMode = "LIVE";
    }

    // Constructor reducido: freeMargin, marginLevel y campos adicionales a sus valores por defecto
    public AccountDetails(double balance, double equity, double margin,
            String currency, String accountNumber) {
        // Delegates to the twelve-argument constructor with zero freeMargin and marginLevel.
        // Nothing derives them from the other figures, so balance 1000 and margin 200 still give
        // freeMargin 0.0 until setFreeMargin is called.
        this(balance, equity, margin, 0.0, 0.0, currency, accountNumber, 0.0, 0.0, 0.0, "1:500", "LIVE");
    }

    // Constructor completo con todos los campos adicionales
    public AccountDetails(double balance, double equity, double margin, double freeMargin,
            double marginLevel, String currency, String accountNumber,
            double credit, double totalVolume, double profit) {
        this.balance = balance;
        this.equity = equity;
        this.margin = margin;
        this.freeMargin = freeMargin;
        this.marginLevel = marginLevel;
        this.currency = currency;
        this.accountNumber = accountNumber;
        this.credit = credit;
        this.totalVolume = totalVolume;
        this.profit = profit;
        // Leverage and server mode are fixed here whatever the other arguments are; only the
        // twelve-argument constructor lets a caller choose them.
        this.leverage = "1:500";
        this.serverMode = "LIVE";
    }

    // Constructor con todos los campos incluyendo leverage y serverMode
    public AccountDetails(double balance, double equity, double margin, double freeMargin,
            double marginLevel, String currency, String accountNumber,
            double credit, double totalVolume, double profit,
            String leverage, String serverMode) {
        this.balance = balance;
        this.equity = equity;
        this.margin = margin;
        this.freeMargin = freeMargin;
        this.marginLevel = marginLevel;
        this.currency = currency;
        this.accountNumber = accountNumber;
        this.credit = credit;
        this.totalVolume = totalVolume;
        this.profit = profit;
        // A null leverage or mode is replaced by the default, so objects built this way never hold
        // null there; setLeverage and setServerMode apply no such substitution.
        this.leverage = leverage != null ? leverage : "1:500";
        this.serverMode = serverMode != null ? serverMode : "LIVE";
    }

    // Constructor vacío para casos donde se establecen valores por separado
    public AccountDetails() {
        // Balance and the other numeric core fields stay at Java's 0.0 default, and currency and
        // accountNumber stay null until their setters run.
        this.credit = 0.0;
        this.totalVolume = 0.0;
        this.profit = 0.0;
        this.leverage = "1:500";
        this.serverMode = "LIVE";
    }

    // ===== GETTERS EXISTENTES =====
    public double getBalance() { return balance; }
    public double getEquity() { return equity; }
    public double getMargin() { return margin; }
    public double getFreeMargin() { return freeMargin; }
    public double getMarginLevel() { return marginLevel; }
    public String getCurrency() { return currency; }
    public String getAccountNumber() { return accountNumber; }

    // ===== NUEVOS GETTERS =====
    public double getCredit() { return credit; }
    public double getTotalVolume() { return totalVolume; }
    public double getProfit() { return profit; }
    public String getLeverage() { return leverage; }
    public String getServerMode() { return serverMode; }
    
    // Obtener leverage como número (ej: "1:500" -> 500)
    public int getLeverageAsInt() {
        // Splits on ":" and parses the second piece: "1:200" gives 200. "1:" splits into one
        // piece, so index 1 throws and 500 comes back. "1:abc" fails to parse and also gives 500,
        // as do null and text without a colon.
        if (leverage != null && leverage.contains(":")) {
            try {
                return Integer.parseInt(leverage.split(":")[1]);
            } catch (Exception e) {
                return 500;
            }
        }
        return 500;
    }

    // ===== SETTERS EXISTENTES =====
    public void setBalance(double balance) { this.balance = balance; }
    public void setEquity(double equity) { this.equity = equity; }
    public void setMargin(double margin) { this.margin = margin; }
    public void setFreeMargin(double freeMargin) { this.freeMargin = freeMargin; }
    public void setMarginLevel(double marginLevel) { this.marginLevel = marginLevel; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    // ===== NUEVOS SETTERS =====
    public void setCredit(double credit) { this.credit = credit; }
    public void setTotalVolume(double totalVolume) { this.totalVolume = totalVolume; }
    public void setProfit(double profit) { this.profit = profit; }
    /**
     * Accepts null unchanged; getLeverageAsInt then returns 500 and toString prints null.
     */
    public void setLeverage(String leverage) { this.leverage = leverage; }
    public void setServerMode(String serverMode) { this.serverMode = serverMode; }

    // ===== MÉTODOS DE UTILIDAD =====
    
    /**
     * Calcula el balance total disponible (Balance + Credit)
     */
    public double getTotalAvailableBalance() {
        // Credit is added straight to balance, for example 1000.0 + 50.0 = 1050.0; equity and
        // margin play no part.
        return balance + credit;
    }
    
    /**
     * Verifica si el profit es positivo
     */
    public boolean isInProfit() {
        // Zero counts as in profit, because the test is >= rather than >.
        return profit >= 0;
    }
    
    /**
     * Formatea el balance con 2 decimales
     */
    public String getFormattedBalance() {
        // String.format without a Locale uses the default locale, so 1234.567 renders as "1234.57"
        // or "1234,57" depending on the machine.
        return String.format("%.2f", balance);
    }
    
    /**
     * Formatea la equity con 2 decimales
     */
    public String getFormattedEquity() {
        return String.format("%.2f", equity);
    }
    
    /**
     * Formatea el credit con 2 decimales
     */
    public String getFormattedCredit() {
        return String.format("%.2f", credit);
    }
    
    /**
     * Formatea el profit con 2 decimales y signo
     */
    public String getFormattedProfit() {
        // The "+" flag forces a sign: 12.5 gives "+12.50", -3 gives "-3.00" and 0 gives "+0.00".
        return String.format("%+.2f", profit);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null value shows as 'null'.
        return "AccountDetails{" +
                "balance=" + balance +
                ", equity=" + equity +
                ", margin=" + margin +
                ", freeMargin=" + freeMargin +
                ", marginLevel=" + marginLevel +
                ", currency='" + currency + '\'' +
                ", accountNumber='" + accountNumber + '\'' +
                ", credit=" + credit +
                ", totalVolume=" + totalVolume +
                ", profit=" + profit +
                ", leverage='" + leverage + '\'' +
                ", serverMode='" + serverMode + '\'' +
                '}';
    }
}
