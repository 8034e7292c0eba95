/*
 * Holds the broker's name, contact details, branding paths and colours, server settings, feature
 * switches and new-account choices, reading them once from a broker-config.properties resource on
 * the class path. getInstance builds the single instance lazily, and its constructor runs
 * loadConfiguration. Every field starts with a built-in default that a present key overrides. The
 * private helpers getProperty, getBooleanProperty and parseCsv turn raw property text into trimmed
 * strings, booleans and lists. Values are never re-read after loading, and isLoaded tells whether
 * the whole file was read.
 */
package com.zalronix.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * BS Trader Platform - Broker Configuration Manager
 * 
 * Loads configuration from broker-config.properties file.
 * 
 * USAGE:
 * 
 * // Get instance
 * BrokerConfig config = BrokerConfig.getInstance();
 * 
 * // Use throughout application
 * String brokerName = config.getBrokerName();
 * boolean demoEnabled = config.isDemoAccountEnabled();
 * 
 * // About dialog
 * aboutText.setText(config.getAboutText());
 */
public class BrokerConfig {
    
    /**
     * Created on the first getInstance call and kept from then on; no method resets it.
     */
    private static BrokerConfig instance;
    private final Properties properties;
    /**
     * True only when the resource was found and every setting below was read without throwing.
     */
    private boolean loaded = false;
    
    // Broker Information
    private String brokerName = "BS Trader Platform";
    private String brokerCompany = "Sample Vendor Ltd";
    private String brokerWebsite = "https://vendor.example";
    private String supportEmail = "";
    private String supportPhone = "";
    
    // Branding
    private String logoLoginPath = "branding/logo-login.png";
    private String logoToolbarPath = "branding/logo-toolbar.png";
    private String iconPath = "branding/app-icon.png";
    private String primaryColor = "#2C5282";
    private String secondaryColor = "#4A9EFF";
    private String accentColor = "#00FF88";
    
    // Server
    private String defaultServer = "";
    private String serverUrl = "";
    /**
     * Stays zero when the key is absent, because the parse falls back to "0", and also when the
     * file is not loaded.
     */
    private long serverBrokerId = 0;
    private String updateServerUrl = "";
    
    // Features
    private boolean demoAccountEnabled = true;
    private boolean newsEnabled = true;
    private boolean signalsEnabled = false;
    
    // New account settings
    private List<String> demoCurrencies = new ArrayList<>();
    private List<String> standardCurrencies = new ArrayList<>();
    private List<String> demoLeverages = new ArrayList<>();
    private List<String> standardLeverages = new ArrayList<>();
    /**
     * Empty string rather than null when the key is absent, so callers can test isEmpty.
     */
    private String demoDefaultCurrency = "";
    private String standardDefaultCurrency = "";
    private String demoDefaultLeverage = "";
    private String standardDefaultLeverage = "";
    
    private BrokerConfig() {
        this.properties = new Properties();
        loadConfiguration();
    }
    
    /**
     * Synchronized so that two threads making the first call at once cannot both see null and
     * build two instances that each read the file.
     */
    public static synchronized BrokerConfig getInstance() {
        if (instance == null) {
            instance = new BrokerConfig();
        }
        return instance;
    }
    
    /**
     * Steps run in order, and a thrown exception stops them. Fields assigned before the failure
     * keep the file's values, and later ones keep their defaults. For example, a broker_id of
     * "abc" makes Long.parseLong throw after the server URL is read, so features and account
     * settings stay at their defaults and loaded is false.
     */
    private void loadConfiguration() {
        try {
            InputStream input = getClass().getClassLoader()
                .getResourceAsStream("broker-config.properties");
            
            // getResourceAsStream returns null when the resource is absent; the field defaults
            // then stand.
            if (input == null) {
                System.err.println("⚠️ broker-config.properties not found — using vendor defaults");
                System.err.println("   The Server Selection Dialog will let the user pick a broker.");
                this.loaded = false;
                return;
            }
            
            // Properties.load parses key=value lines, and a later duplicate key replaces an
            // earlier one.
            properties.load(input);
            input.close();
            
            // Load Broker Information
            this.brokerName = getProperty("broker.name", brokerName);
            this.brokerCompany = getProperty("broker.company", brokerCompany);
            this.brokerWebsite = getProperty("broker.website", brokerWebsite);
            this.supportEmail = getProperty("broker.support.email", supportEmail);
            this.supportPhone = getProperty("broker.support.phone", supportPhone);
            
            // Load Branding
            this.logoLoginPath = getProperty("broker.logo.login", logoLoginPath);
            this.logoToolbarPath = getProperty("broker.logo.toolbar", logoToolbarPath);
            this.iconPath = getProperty("broker.icon", iconPath);
            this.primaryColor = getProperty("broker.color.primary", primaryColor);
            this.secondaryColor = getProperty("broker.color.secondary", secondaryColor);
            this.accentColor = getProperty("broker.color.accent", accentColor);
            
            // Load Server
            this.defaultServer = getProperty("broker.server.default", defaultServer);
            this.serverUrl = getProperty("broker.server.url", serverUrl);
            // getProperty has already trimmed the text. A key present but empty, or a value such
            // as "12.5", makes parseLong throw, which the catch below turns into loaded false.
            this.serverBrokerId = Long.parseLong(getProperty("broker.server.broker_id", "0"));
            this.updateServerUrl = getProperty("broker.update.url", updateServerUrl);
            
            // Load Features
            this.demoAccountEnabled = getBooleanProperty("broker.feature.demo_account", true);
            this.newsEnabled = getBooleanProperty("broker.feature.news", true);
            this.signalsEnabled = getBooleanProperty("broker.feature.signals", false);

            // Load new account settings (comma-separated values)
            this.demoCurrencies    = parseCsv(getProperty("broker.account.currencies.demo",    ""));
            this.standardCurrencies= parseCsv(getProperty("broker.account.currencies.standard","")); 
            this.demoLeverages     = parseCsv(getProperty("broker.account.leverages.demo",     ""));
            this.standardLeverages = parseCsv(getProperty("broker.account.leverages.standard",""));
            this.demoDefaultCurrency    = getProperty("broker.account.default.currency.demo",    "");
            this.standardDefaultCurrency= getProperty("broker.account.default.currency.standard","");
            this.demoDefaultLeverage    = getProperty("broker.account.default.leverage.demo",    "");
            this.standardDefaultLeverage= getProperty("broker.account.default.leverage.standard","");
            
            this.loaded = true;
            System.out.println("✅ BrokerConfig loaded successfully");
            System.out.println("   Broker:  " + brokerName);
            System.out.println("   Company: " + brokerCompany);
            
        } catch (Exception e) {
            System.err.println("❌ Failed to load broker-config.properties: " + e.getMessage());
            this.loaded = false;
        }
    }
    
    /**
     * Splits on commas, trims each piece and drops empty ones: " USD, ,EUR," gives [USD, EUR].
     * Null or blank input gives an empty list.
     */
    private List<String> parseCsv(String value) {
        List<String> list = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) return list;
        for (String s : value.split(","))
            if (!s.trim().isEmpty()) list.add(s.trim());
        return list;
    }

    /**
     * Returns the file value trimmed, or the fallback when the key is absent. A key present with
     * an empty value gives "" rather than the fallback.
     */
    private String getProperty(String key, String defaultValue) {
        String value = properties.getProperty(key, defaultValue);
        return (value != null) ? value.trim() : "";
    }
    
    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a present "yes" or "1"
     * yields false; only an absent key uses the default.
     */
    private boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }
    
    public boolean isLoaded() {
        return loaded;
    }
    
    public String getBrokerName() {
        return brokerName;
    }
    
    public String getBrokerCompany() {
        return brokerCompany;
    }
    
    public String getBrokerWebsite() {
        return brokerWebsite;
    }
    
    public String getSupportEmail() {
        return supportEmail;
    }
    
    public String getSupportPhone() {
        return supportPhone;
    }
    
    public String getLogoLoginPath() {
        return logoLoginPath;
    }
    
    public String getLogoToolbarPath() {
        return logoToolbarPath;
    }
    
    public String getIconPath() {
        return iconPath;
    }
    
    public String getPrimaryColor() {
        return primaryColor;
    }
    
    public String getSecondaryColor() {
        return secondaryColor;
    }
    
    public String getAccentColor() {
        return accentColor;
    }
    
    public String getDefaultServer() {
        return defaultServer;
    }
    
    public String getServerUrl() {
        return serverUrl;
    }
    
    public long getServerBrokerId() {
        return serverBrokerId;
    }
    
    public String getUpdateServerUrl() {
        return updateServerUrl;
    }
    
    public boolean isDemoAccountEnabled() {
        return demoAccountEnabled;
    }
    
    public boolean isNewsEnabled() {
        return newsEnabled;
    }
    
    public boolean isSignalsEnabled() {
        return signalsEnabled;
    }

    /**
     * Read-only views over the stored lists; adding through them throws
     * UnsupportedOperationException.
     */
    public List<String> getDemoCurrencies()     { return Collections.unmodifiableList(demoCurrencies); }
    public List<String> getStandardCurrencies() { return Collections.unmodifiableList(standardCurrencies); }
    public List<String> getDemoLeverages()      { return Collections.unmodifiableList(demoLeverages); }
    public List<String> getStandardLeverages()  { return Collections.unmodifiableList(standardLeverages); }
    public String getDemoDefaultCurrency()      { return demoDefaultCurrency; }
    public String getStandardDefaultCurrency()  { return standardDefaultCurrency; }
    public String getDemoDefaultLeverage()      { return demoDefaultLeverage; }
    public String getStandardDefaultLeverage()  { return standardDefaultLeverage; }
    
    /**
     * Get formatted about text for About dialog
     */
    public String getAboutText() {
        // Always starts with the name and company, then adds website, email and phone lines only
        // when non-empty. With an empty email and phone "123" the result is "Name\n\nCompany:
        // C\nWebsite: W\nPhone: 123", with no newline after the phone.
        StringBuilder about = new StringBuilder();
        about.append(brokerName).append("\n\n");
        about.append("Company: ").append(brokerCompany).append("\n");
        
        if (brokerWebsite != null && !brokerWebsite.isEmpty()) {
            about.append("Website: ").append(brokerWebsite).append("\n");
        }
        
        if (supportEmail != null && !supportEmail.isEmpty()) {
            about.append("Support: ").append(supportEmail).append("\n");
        }
        
        if (supportPhone != null && !supportPhone.isEmpty()) {
            about.append("Phone: ").append(supportPhone);
        }
        
        return about.toString();
    }
    
    /**
     * Get CSS style string for primary color
     */
    public String getPrimaryColorStyle() {
        // JavaFX inline CSS built from primaryColor as read, so the style applies only if the
        // configured text is a valid CSS colour.
        return "-fx-background-color: " + primaryColor + ";";
    }
    
    /**
     * Get CSS style string for text color
     */
    public String getPrimaryTextColorStyle() {
        return "-fx-text-fill: " + primaryColor + ";";
    }
}
