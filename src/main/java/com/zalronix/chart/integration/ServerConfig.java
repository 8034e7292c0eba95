package com.zalronix.chart.integration;

import com.zalronix.config.BrokerConfig;

import java.util.prefs.Preferences;

/**
 * The broker server the terminal talks to.
 * <p>
 * The server chosen in the Server Selection dialog (or switched to from a saved account) is the
 * "override": it is kept in the user's preferences and survives a restart. Until one is chosen,
 * the setting {@code broker.server.url} (system property, else broker-config.properties) is the
 * server: its REST API, and its WebSocket at {@code /integration/ws/<brokerId>}, the broker id
 * being the setting {@code broker.server.broker_id}. The same URL is the master list of servers
 * that the Server Selection dialog searches.
 */
public class ServerConfig {

    private static final String SETTING = "broker.server.url";
    private static final ServerConfig INSTANCE = new ServerConfig();

    private final Preferences prefs = Preferences.userRoot().node("zalronix/server");

    private volatile String apiUrl;
    private volatile String wsUrl;
    private volatile long brokerId;
    private volatile String brokerName;
    private volatile String serverName;
    private volatile String serverType;
    private volatile boolean usingOverride;

    private ServerConfig() {
        String property = System.getProperty(SETTING, "");
        String url = !property.isBlank() ? property : BrokerConfig.getInstance().getServerUrl();
        if (url != null && !url.isBlank()) {
            url = url.trim().replaceAll("/+$", "");
            ServerDiscovery.setMasterUrl(url);
            apiUrl = url;
            brokerId = BrokerConfig.getInstance().getServerBrokerId();
            wsUrl = url.replaceFirst("^http", "ws") + "/integration/ws/" + brokerId;
            serverName = BrokerConfig.getInstance().getDefaultServer();
            serverType = "LIVE";
        }
        // A server chosen earlier wins over the settings file, but not over the system property.
        String saved = prefs.get("apiUrl", "");
        if (!saved.isEmpty() && property.isBlank()) {
            apiUrl = saved;
            wsUrl = prefs.get("wsUrl", "");
            brokerId = prefs.getLong("brokerId", 0L);
            brokerName = prefs.get("brokerName", "");
            serverName = prefs.get("serverName", "");
            serverType = prefs.get("serverType", "LIVE");
            usingOverride = true;
        }
    }

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    /** Stores the chosen server; every later request goes to it. */
    public synchronized void setActiveServer(String apiUrl, String wsUrl, long brokerId, String brokerName,
                                             String serverName, String serverType, String logoUrl) {
        this.apiUrl = apiUrl != null ? apiUrl.replaceAll("/+$", "") : "";
        this.wsUrl = wsUrl != null ? wsUrl : "";
        this.brokerId = brokerId;
        this.brokerName = brokerName;
        this.serverName = serverName;
        this.serverType = serverType;
        this.usingOverride = true;
        try {
            prefs.put("apiUrl", this.apiUrl);
            prefs.put("wsUrl", this.wsUrl);
            prefs.putLong("brokerId", brokerId);
            prefs.put("brokerName", brokerName != null ? brokerName : "");
            prefs.put("serverName", serverName != null ? serverName : "");
            prefs.put("serverType", serverType != null ? serverType : "LIVE");
            prefs.flush();
        } catch (Exception e) {
            System.err.println("⚠️ ServerConfig: could not save the chosen server: " + e.getMessage());
        }
        System.out.println("🌐 ServerConfig: active server " + brokerName + " / " + serverName + " → " + this.apiUrl);
        IntegrationClient.getInstance().reconnect();
    }

    /** True once a server has been chosen (dialog or saved account). */
    public boolean isUsingOverride() {
        return usingOverride;
    }

    /** True when there is a server to talk to. */
    public boolean isConfigured() {
        return apiUrl != null && !apiUrl.isEmpty();
    }

    public String getBrokerName() {
        return brokerName;
    }

    public long getBrokerId() {
        return brokerId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerType() {
        return serverType;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /** The WebSocket URL; one given without a scheme gets the scheme of the API URL. */
    public String getWsUrl() {
        String ws = wsUrl;
        if (ws != null && !ws.isEmpty() && !ws.contains("://")) {
            ws = (apiUrl != null && apiUrl.startsWith("https") ? "wss://" : "ws://") + ws;
        }
        return ws;
    }

    public String getAuthUrl() {
        return isConfigured() ? apiUrl + "/api/auth" : null;
    }
}
