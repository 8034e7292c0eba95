package com.zalronix.chart.integration;

import java.util.Map;

/**
 * Connection endpoints of the broker integration.
 * <p>
 * A broker's integration package (config/trading-platform/*.bsi, read by IntegrationPackageLoader)
 * names the WebSocket and API endpoints. Without a package that loads and validates, the
 * endpoints are those of the server in ServerConfig.
 */
public class IntegrationConfig {

    private static final String PACKAGE_PATH = "config/trading-platform/integration_package_c07e9825.bsi";
    private static IntegrationConfig instance;

    private final boolean loaded;
    private final String packageWebSocketUrl;
    private final String packageApiEndpoint;

    private IntegrationConfig() {
        IntegrationPackageLoader loader = new IntegrationPackageLoader();
        Map<String, Object> data = null;
        if (loader.packageExists(PACKAGE_PATH)) {
            try {
                data = loader.loadPackage(PACKAGE_PATH);
                if (!loader.validatePackage(data)) data = null;
            } catch (RuntimeException e) {
                System.err.println("⚠️ IntegrationConfig: integration package not usable: " + e.getMessage());
            }
        }
        loaded = data != null;
        packageWebSocketUrl = loaded ? loader.getField(data, "webSocketEndpoint") : null;
        packageApiEndpoint = loaded ? loader.getField(data, "apiEndpoint") : null;
        if (!loaded) {
            System.out.println("ℹ️ IntegrationConfig: no integration package — using the server from ServerConfig");
        }
    }

    public static synchronized IntegrationConfig getInstance() {
        if (instance == null) {
            instance = new IntegrationConfig();
        }
        return instance;
    }

    /** True when the endpoints are known: from an integration package or from the server in ServerConfig. */
    public boolean isLoaded() {
        return loaded || ServerConfig.getInstance().isConfigured();
    }

    /** The WebSocket URL: the server chosen in ServerConfig, else the package's endpoint, else "". */
    public String getWebSocketUrl() {
        ServerConfig server = ServerConfig.getInstance();
        if (server.isConfigured() && server.getWsUrl() != null && !server.getWsUrl().isEmpty()) {
            return server.getWsUrl();
        }
        return packageWebSocketUrl != null ? packageWebSocketUrl : "";
    }

    /** The HTTP API base URL of the package, else of the server in ServerConfig. */
    public String getApiEndpoint() {
        if (packageApiEndpoint != null && !packageApiEndpoint.isEmpty()) {
            return packageApiEndpoint;
        }
        return ServerConfig.getInstance().getApiUrl();
    }
}
