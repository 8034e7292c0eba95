package com.zalronix.chart.integration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Server Discovery Client
 * 
 * Fetches available server list from Master API.
 * The Master URL is stored XOR-obfuscated and Base64 encoded.
 */
public class ServerDiscovery {
    
    /**
     * Shared by every request; the 10-second connect timeout is separate from the 8-second
     * per-request timeout set in fetchServers.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    
    private static final Gson gson = new Gson();
    
    // Obfuscation key (simple XOR)
    private static final byte[] OBF_KEY = {};
    
    // Default obfuscated Master URL (can be overridden by setObfuscatedMasterUrl())
    private static volatile String obfuscatedUrl = "";
    
    // Cache decoded URL
    private static volatile String cachedMasterUrl = null;
    
    /**
     * Set obfuscated Master URL
     */
    public static void setObfuscatedMasterUrl(String obfUrl) {
        obfuscatedUrl = obfUrl;
        // Without clearing, getMasterUrl would keep returning the previously decoded or directly
        // set URL and ignore the new encoded value.
        cachedMasterUrl = null; // Clear cache
    }
    
    /**
     * Set the decoded Master URL directly
     * @param url The Master API URL
     */
    public static void setMasterUrl(String url) {
        cachedMasterUrl = url;
    }
    
    /**
     * Get the decoded Master URL
     */
    private static String getMasterUrl() {
        // The cache is checked first, so a URL from setMasterUrl takes precedence over the encoded
        // one.
        if (cachedMasterUrl != null) {
            return cachedMasterUrl;
        }
        
        if (obfuscatedUrl != null) {
            // decode returns null on a bad input, which leaves the cache null, so the next call
            // tries decoding again.
            cachedMasterUrl = decode(obfuscatedUrl);
            return cachedMasterUrl;
        }
        
        System.err.println("⚠️ ServerDiscovery: No master URL configured!");
        return null;
    }
    
    /**
     * Server information from Master API
     */
    public static class ServerInfo {
        public long brokerId;
        public String brokerName;
        public String serverName;
        public String serverType;
        public String wsUrl;
        public String apiUrl;
        public String logoUrl;
        public String description;
        
        @Override
        public String toString() {
            return brokerName + "" + serverName + " (" + serverType + ")";
        }
    }
    
    /**
     * Fetch all available servers from Master API
     * 
     * @return List of available servers, or empty list if error
     */
    public static List<ServerInfo> fetchServers() {
        // A null query means no search parameter is added.
        return fetchServers(null);
    }
    
    /**
     * Fetch available servers with search filter
     * 
     * @param query Search query (optional)
     * @return List of matching servers
     */
    public static List<ServerInfo> fetchServers(String query) {
        String masterUrl = getMasterUrl();
        if (masterUrl == null || masterUrl.isEmpty()) {
            System.err.println("❌ ServerDiscovery: Master URL not configured");
            return new ArrayList<>();
        }
        
        // Build URL
        String baseUrl = masterUrl;
        // Makes sure the path joins cleanly, so a base of "host" and one of "host/" both yield
        // "host/api/public/servers".
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        String apiUrl = baseUrl + "api/public/servers";
        
        if (query != null && !query.isEmpty()) {
            // URLEncoder uses form encoding, so a query of "gold fx" becomes "?search=gold+fx".
            apiUrl += "?search=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        
        System.out.println("🔍 ServerDiscovery: Fetching servers from: " + apiUrl);
        
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .header("Accept", "application/json")
                    .header("User-Agent", "BSTrader-Desktop/1.0")
                    .GET()
                    .timeout(Duration.ofSeconds(8))
                    .build();
            
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            System.out.println("📡 ServerDiscovery: Response status: " + response.statusCode());
            
            // Only status 200 counts as success; any other code, including other 2xx codes, yields
            // an empty list.
            if (response.statusCode() == 200) {
                Type listType = new TypeToken<List<Map<String, Object>>>(){}.getType();
                // Gson reads untyped JSON numbers as Double, which is why getLong has to handle
                // values such as 7.0. If the body parses to null, the loop below throws, and the
                // catch turns that into an empty list.
                List<Map<String, Object>> rawList = gson.fromJson(response.body(), listType);
                
                List<ServerInfo> servers = new ArrayList<>();
                for (Map<String, Object> raw : rawList) {
                    ServerInfo server = new ServerInfo();
                    server.brokerId = getLong(raw, "brokerId", 0L);
                    server.brokerName = getString(raw, "brokerName", "Unknown");
                    server.serverName = getString(raw, "serverName", "Server");
                    server.serverType = getString(raw, "serverType", "LIVE");
                    server.wsUrl = getString(raw, "wsUrl", "");
                    server.apiUrl = getString(raw, "apiUrl", "");
                    server.logoUrl = getString(raw, "logoUrl", "");
                    server.description = getString(raw, "description", "");
                    
                    // Build full logoUrl if relative path
                    if (server.logoUrl != null && server.logoUrl.startsWith("/")) {
                        // Use apiUrl if available, fallback to masterUrl
                        String baseApiUrl = (server.apiUrl != null && !server.apiUrl.isEmpty())
                                ? server.apiUrl
                                : masterUrl;
                        server.logoUrl = baseApiUrl + server.logoUrl;
                    }
                    
                    // Construct wsUrl if missing from API response
                    if ((server.wsUrl == null || server.wsUrl.isEmpty()) && 
                        server.apiUrl != null && !server.apiUrl.isEmpty()) {
                        // Strip the scheme from apiUrl and append /integration/ws/{brokerId}
                        String wsBase = server.apiUrl
                                .replace("https://", "")
                                .replace("http://", "");
                        server.wsUrl = wsBase + "/integration/ws/" + server.brokerId;
                    }
                    
                    servers.add(server);
                }
                
                System.out.println("✅ ServerDiscovery: Found " + servers.size() + " servers");
                return servers;
            } else {
                System.err.println("❌ ServerDiscovery: HTTP " + response.statusCode());
                return new ArrayList<>();
            }
            
        } catch (Exception e) {
            // Network errors, timeouts, interruption and parse errors all end here. Callers
            // therefore cannot tell a failure apart from an empty server list.
            System.err.println("❌ ServerDiscovery: Failed to fetch servers: " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * Encode Master URL for storage in config
     * 
     * @param url The Master URL to encode
     * @return Obfuscated and Base64 encoded URL
     */
    public static String encode(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        byte[] obfuscated = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats cyclically by index, so byte i uses key byte i mod key length.
            // Applying the same XOR again in decode restores the original bytes.
            obfuscated[i] = (byte) (bytes[i] ^ OBF_KEY[i % OBF_KEY.length]);
        }
        return Base64.getEncoder().encodeToString(obfuscated);
    }
    
    /**
     * Decode obfuscated Master URL
     */
    private static String decode(String encoded) {
        try {
            // A malformed Base64 string throws here and is reported as a null result.
            byte[] data = Base64.getDecoder().decode(encoded);
            byte[] decoded = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                decoded[i] = (byte) (data[i] ^ OBF_KEY[i % OBF_KEY.length]);
            }
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("❌ ServerDiscovery: Failed to decode master URL: " + e.getMessage());
            return null;
        }
    }
    
    // ======================== HELPER METHODS ========================
    
    private static String getString(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        // Non-string values are turned into text with toString, so a numeric field arrives as, for
        // example, "7.0".
        return value != null ? value.toString() : defaultValue;
    }
    
    private static long getLong(Map<String, Object> map, String key, long defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            // Covers the Double values that Gson produces, so 7.0 becomes 7.
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                // Handles numbers sent as text, so "12.0" parses to 12; text that cannot be parsed
                // falls back to defaultValue.
                return Long.parseLong(value.toString().replace(".0", ""));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
