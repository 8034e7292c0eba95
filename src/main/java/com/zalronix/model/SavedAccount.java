/*
 * Holds one saved account, which can describe either a set of login credentials or a trading
 * account's details, kept in separate login and trading field groups. Each of the two main
 * constructors fills a different group, and the getters and setters read and write those groups
 * directly. toString picks a label from whichever group has a non-empty identifier. equals and
 * hashCode compare every login and trading field plus the creation date.
 */
package com.zalronix.model;

import java.time.LocalDate;
import java.util.Objects;

public class SavedAccount {
    private String username;
    private String password;
    private String serverName;
    private String accountType;
    
    // Login credentials
    private String loginUsername;
    private String loginPassword;
    private String loginServerName;
    
    // Trading account details
    private String tradingAccountNumber;
    private String tradingAccountHolderName;
    private String tradingAccountType;
    private String tradingServer;
    /**
     * Part of equality, so the same credentials saved on different days make unequal accounts.
     */
    private LocalDate creationDate;
    
    // Constructor for login credentials
    public SavedAccount(String username, String password, String serverName, String accountType) {
        this.loginUsername = username;
        this.loginPassword = password;
        this.loginServerName = serverName;
        // The username and server go into the login group, but the account type lands in the
        // trading group, the same field that getAccountType and toString read.
        this.tradingAccountType = accountType;
        // Stamped with today's date, and equals compares it, so two instances built from identical
        // arguments on different days are not equal.
        this.creationDate = LocalDate.now();
    }
    
    // Constructor for trading account details
    public SavedAccount(String accountNumber, String accountHolderName, String accountType, String server, LocalDate creationDate) {
        this.tradingAccountNumber = accountNumber;
        this.tradingAccountHolderName = accountHolderName;
        this.tradingAccountType = accountType;
        this.tradingServer = server;
        this.creationDate = creationDate;
        
        // Also set the login credentials using the trading account details
        this.loginUsername = accountNumber;
        // loginPassword stays null on this path, so getPassword returns null unless setPassword is
        // called afterwards.
        this.loginServerName = server;
    }
    
    /**
     * Leaves every field null, so toString returns "New Account" until a username or account
     * number is set.
     */
    public SavedAccount() {
    }
    
    // Getters for login credentials
    public String getUsername() {
        // Reads the login field, which the trading-details constructor fills with the account
        // number, so both constructors give a non-null username when given non-null input.
        return loginUsername;
    }
    
    public String getPassword() {
        return loginPassword;
    }
    
    public String getServerName() {
        return loginServerName;
    }
    
    // Getters for trading account details
    public String getAccountNumber() {
        return tradingAccountNumber;
    }
    
    public String getAccountHolderName() {
        return tradingAccountHolderName;
    }
    
    public String getAccountType() {
        return tradingAccountType;
    }
    
    public String getServer() {
        return tradingServer;
    }
    
    public LocalDate getCreationDate() {
        return creationDate;
    }
    
    // Setters for login credentials
    public void setUsername(String username) {
        // Changing this also changes which branch toString takes, and it changes the value that
        // equals and hashCode use.
        this.loginUsername = username;
    }
    
    public void setPassword(String password) {
        this.loginPassword = password;
    }
    
    public void setServerName(String serverName) {
        this.loginServerName = serverName;
    }
    
    // Setters for trading account details
    public void setAccountNumber(String accountNumber) {
        this.tradingAccountNumber = accountNumber;
    }
    
    public void setAccountHolderName(String accountHolderName) {
        this.tradingAccountHolderName = accountHolderName;
    }
    
    public void setAccountType(String accountType) {
        this.tradingAccountType = accountType;
    }
    
    public void setServer(String server) {
        this.tradingServer = server;
    }
    
    public void setCreationDate(LocalDate creationDate) {
        this.creationDate = creationDate;
    }
    
    /**
     * Example: the trading constructor with number 12345, server S and type T yields "12345 (S) -
     * T" through the first branch, because it copied the number into loginUsername. The second
     * branch runs only when loginUsername is null or empty. A null server or type prints as
     * "null".
     */
    @Override
    public String toString() {
        // Show either login credentials or trading account details based on what's available
        if (loginUsername != null && !loginUsername.isEmpty()) {
            return loginUsername + " (" + loginServerName + ") - " + tradingAccountType;
        } else if (tradingAccountNumber != null && !tradingAccountNumber.isEmpty()) {
            return tradingAccountNumber + " (" + tradingServer + ") - " + tradingAccountType;
        } else {
            return "New Account";
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain SavedAccount.
        if (o == null || getClass() != o.getClass()) return false;
        SavedAccount that = (SavedAccount) o;
        return Objects.equals(loginUsername, that.loginUsername) &&
               Objects.equals(loginPassword, that.loginPassword) &&
               Objects.equals(loginServerName, that.loginServerName) &&
               Objects.equals(tradingAccountNumber, that.tradingAccountNumber) &&
               Objects.equals(tradingAccountHolderName, that.tradingAccountHolderName) &&
               Objects.equals(tradingAccountType, that.tradingAccountType) &&
               Objects.equals(tradingServer, that.tradingServer) &&
               Objects.equals(creationDate, that.creationDate);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal accounts get equal hashes.
        // Changing any of them after the object is placed in a hash-based collection changes its
        // hash.
        return Objects.hash(loginUsername, loginPassword, loginServerName, tradingAccountNumber, tradingAccountHolderName, tradingAccountType, tradingServer, creationDate);
    }
}
