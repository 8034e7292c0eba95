package com.zalronix.chart.integration;

import com.zalronix.config.BrokerConfig;
import standin.BrokerStandIn;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in broker server (stubs/) once per test JVM on loopback, at the port of the
 * broker.server.url setting (system property first, as ServerConfig reads it) when one is set,
 * and points the terminal at it the way the Server
 * Selection dialog does: the server list from ServerDiscovery, the chosen entry into ServerConfig.
 */
public final class StandIn {

    private static String baseUrl;

    private StandIn() { }

    public static synchronized String start() throws Exception {
        if (baseUrl != null) return baseUrl;
        String setting = System.getProperty("broker.server.url", BrokerConfig.getInstance().getServerUrl());
        int port = setting == null || setting.isBlank() ? 0 : URI.create(setting.trim()).getPort();
        File updates = Files.createTempDirectory("standin-updates").toFile();
        String[] current = com.zalronix.update.AutoUpdater.getCurrentVersion().split("\\.");
        String newer = (Integer.parseInt(current[0]) + 1) + ".0.0";
        Files.writeString(new File(updates, "bs-trade-" + newer + ".jar").toPath(), "release " + newer);
        BrokerStandIn server = new BrokerStandIn(7, ZoneId.of("UTC"), updates);
        server.start(Math.max(port, 0));
        baseUrl = "http://127.0.0.1:" + server.port();

        ServerDiscovery.setMasterUrl(baseUrl);
        List<ServerDiscovery.ServerInfo> servers = ServerDiscovery.fetchServers("stand");
        ServerDiscovery.ServerInfo demo = servers.get(servers.size() - 1);
        ServerConfig.getInstance().setActiveServer(demo.apiUrl, demo.wsUrl, demo.brokerId, demo.brokerName,
                demo.serverName, demo.serverType, demo.logoUrl);
        return baseUrl;
    }

    /** A new demo account through the Open Account route: {number, password}. */
    public static String[] demoAccount() throws Exception {
        String body = "{\"brokerId\":1,\"name\":\"Test Trader\",\"email\":\"t@example.com\",\"phone\":\"1\","
                + "\"leverage\":\"1:100\",\"currency\":\"USD\",\"balance\":10000,\"server\":\"StandIn-Demo\"}";
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(start()
                + "/api/public/demo/create")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return new String[]{field(r.body(), "accountNumber"), field(r.body(), "password")};
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** A private field of a controller, for the tests that look at its tables and handlers. */
    @SuppressWarnings("unchecked")
    public static <T> T privateField(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
