/*
 * Client for the authentication server: login, token refresh, token validation, remember-token
 * auto-login and logout are static methods that each POST a JSON body to the base URL plus their
 * own path and block until the reply arrives. Bodies are built as maps and written by the shared
 * Gson, and a 200 reply is parsed into one of the nested response classes. Other statuses, I/O
 * failures, interruptions and malformed JSON become a failure object, or false from logout, rather
 * than being thrown. The base URL comes from ServerConfig on each request.
 */
package com.zalronix.service;

import com.zalronix.chart.integration.ServerConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every member is static, and the nested classes are plain data carriers
 * that Gson fills by field name.
 */
public class AuthenticationAPIClient {

    /**
     * Resolved on each request, so a ServerConfig configured after startup is picked up by the
     * next call. An unconfigured config, or a null or empty auth URL, falls back to the local
     * default and prints the warning every time.
     */
    private static String getBaseUrl() {
        ServerConfig config = ServerConfig.getInstance();
        if (config.isConfigured()) {
            String url = config.getAuthUrl();
            if (url != null && !url.isEmpty()) return url;
        }
        System.err.println("⚠️ AuthenticationAPIClient: ServerConfig not configured — using localhost fallback");
        return "http://localhost:8081/api/auth";
    }
    /**
     * One client shared by every method. Its 10-second limit covers connecting only, while each
     * request adds its own 10-second limit on waiting for the response. A timeout arrives as an
     * IOException subclass and lands in the connection-failure branch.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Pretty printing only changes what toJson writes, so request bodies and logged bodies are
     * multi-line; parsing replies is unaffected.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // ════════════════════════════════════════════════════════
    // LOGIN
    // ════════════════════════════════════════════════════════

    public static LoginResponse login(String username, String password,
                                      String accountType, String deviceInfo,
                                      boolean rememberMe) {
        // Only the username and account type are printed here; the password reaches the log only
        // through the masked copy below.
        System.out.println("🔐 Sending login request to Broker Admin for: " + username);
        System.out.println("   Account Type: " + accountType);

        try {
            Map<String, Object> body = new HashMap<>();
            body.put("username", username);
            body.put("password", password);
            body.put("accountType", accountType);
            // A null deviceInfo is sent as DESKTOP, so the field always carries a value.
            body.put("deviceInfo", deviceInfo != null ? deviceInfo : "DESKTOP");
            body.put("rememberMe", rememberMe);

            // Serialized before the masked copy is made, so the payload sent keeps the real
            // password.
            String jsonBody = gson.toJson(body);

            // Log a copy of the request with the password masked
            Map<String, Object> loggedBody = new HashMap<>(body);
            // Overwriting the key in the copied map leaves body itself unchanged.
            loggedBody.put("password", "****");
            System.out.println("📤 Login request body: " + gson.toJson(loggedBody));

            // URI.create throws IllegalArgumentException for a malformed base URL; none of the
            // catch blocks below handle it, so it propagates to the caller.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getBaseUrl() + "/login"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .timeout(Duration.ofSeconds(10))
                    .build();

            // Blocks the calling thread until the reply arrives or the request timeout fires.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            System.out.println("📥 Response status: " + response.statusCode());

            // Only 200 leads to parsing. Any other status, other 2xx codes included, becomes an
            // HTTP_ERROR result; for example, 401 gives the message "HTTP Error: 401".
            if (response.statusCode() == 200) {
                // Gson matches JSON names to fields, ignores unknown ones and leaves absent ones
                // at Java defaults, so a reply without a success field reads as false and is
                // logged as a failure.
                LoginResponse loginResponse = gson.fromJson(response.body(), LoginResponse.class);

                if (loginResponse.success) {
                    System.out.println("✅ Login successful!");
                } else {
                    System.out.println("❌ Login failed: " + loginResponse.message);
                }

                // A 200 reply is returned as parsed even when success is false, so the server's
                // message and errorCode reach the caller.
                return loginResponse;
            } else {
                System.err.println("❌ HTTP Error: " + response.statusCode());

                LoginResponse errorResponse = new LoginResponse();
                errorResponse.success = false;
                errorResponse.message = "HTTP Error: " + response.statusCode();
                errorResponse.errorCode = "HTTP_ERROR";
                return errorResponse;
            }

        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up still sees the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            System.err.println("❌ Login request failed: " + e.getMessage());
            e.printStackTrace();

            LoginResponse errorResponse = new LoginResponse();
            errorResponse.success = false;
            // Both exception types share this CONNECTION_ERROR result, which carries the
            // exception's message text.
            errorResponse.message = "Connection failed: " + e.getMessage();
            errorResponse.errorCode = "CONNECTION_ERROR";
            return errorResponse;

        } catch (JsonSyntaxException e) {
            // Gson reports malformed JSON as JsonSyntaxException. The reply text is not kept; the
            // caller gets only the fixed PARSE_ERROR message.
            System.err.println("❌ Failed to parse login response: " + e.getMessage());
            e.printStackTrace();

            LoginResponse errorResponse = new LoginResponse();
            errorResponse.success = false;
            errorResponse.message = "Invalid response format";
            errorResponse.errorCode = "PARSE_ERROR";
            return errorResponse;
        }
    }

    // ════════════════════════════════════════════════════════
    // REFRESH TOKEN
    // ════════════════════════════════════════════════════════

    public static RefreshResponse refreshToken(String refreshToken) {
        // RefreshResponse keeps only success, message and accessToken, so any other field in the
        // reply is dropped during parsing.
        System.out.println("🔄 Refreshing access token...");

        try {
            Map<String, String> body = new HashMap<>();
            body.put("refreshToken", refreshToken);

            String jsonBody = gson.toJson(body);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getBaseUrl() + "/refresh"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .timeout(Duration.ofSeconds(10))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                RefreshResponse refreshResponse = gson.fromJson(response.body(), RefreshResponse.class);

                if (refreshResponse.success) {
                    System.out.println("✅ Token refreshed successfully!");
                } else {
                    System.out.println("❌ Token refresh failed: " + refreshResponse.message);
                }

                return refreshResponse;
            } else {
                System.err.println("❌ Token refresh HTTP Error: " + response.statusCode());

                // Refresh failures carry no errorCode, so callers can tell them apart only by the
                // message text.
                RefreshResponse errorResponse = new RefreshResponse();
                errorResponse.success = false;
                errorResponse.message = "HTTP Error: " + response.statusCode();
                return errorResponse;
            }

        } catch (IOException | InterruptedException e) {
            System.err.println("❌ Token refresh request failed: " + e.getMessage());
            e.printStackTrace();

            RefreshResponse errorResponse = new RefreshResponse();
            errorResponse.success = false;
            errorResponse.message = "Connection failed: " + e.getMessage();
            return errorResponse;

        } catch (JsonSyntaxException e) {
            System.err.println("❌ Failed to parse refresh response: " + e.getMessage());
            e.printStackTrace();

            RefreshResponse errorResponse = new RefreshResponse();
            errorResponse.success = false;
            errorResponse.message = "Invalid response format";
            return errorResponse;
        }
    }

    // ════════════════════════════════════════════════════════
    // VALIDATE TOKEN
    // ════════════════════════════════════════════════════════

    public static ValidateResponse validateToken(String token) {
        System.out.println("🔍 Validating token...");

        try {
            Map<String, String> body = new HashMap<>();
            // The token travels in the JSON body under "token", not in a request header.
            body.put("token", token);

            String jsonBody = gson.toJson(body);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getBaseUrl() + "/validate"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .timeout(Duration.ofSeconds(10))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                ValidateResponse validateResponse = gson.fromJson(response.body(), ValidateResponse.class);

                // Here the flag checked is valid rather than success, and an absent valid field
                // parses as false.
                if (validateResponse.valid) {
                    System.out.println("✅ Token is valid!");
                } else {
                    System.out.println("❌ Token is invalid: " + validateResponse.message);
                }

                return validateResponse;
            } else {
                System.err.println("❌ Token validation HTTP Error: " + response.statusCode());

                ValidateResponse errorResponse = new ValidateResponse();
                errorResponse.valid = false;
                errorResponse.message = "HTTP Error: " + response.statusCode();
                return errorResponse;
            }

        } catch (IOException | InterruptedException e) {
            System.err.println("❌ Token validation request failed: " + e.getMessage());
            e.printStackTrace();

            ValidateResponse errorResponse = new ValidateResponse();
            errorResponse.valid = false;
            // Unlike the other methods, the exception text is left out of this message and goes
            // only to stderr.
            errorResponse.message = "Connection failed";
            return errorResponse;

        } catch (JsonSyntaxException e) {
            System.err.println("❌ Failed to parse validation response: " + e.getMessage());
            e.printStackTrace();

            ValidateResponse errorResponse = new ValidateResponse();
            errorResponse.valid = false;
            errorResponse.message = "Invalid response format";
            return errorResponse;
        }
    }

    // ════════════════════════════════════════════════════════
    // AUTO-LOGIN
    // ════════════════════════════════════════════════════════

    public static LoginResponse autoLogin(String rememberToken, String accountType, String deviceInfo) {
        // Sends the stored remember token in place of credentials and returns the same
        // LoginResponse shape and errorCode values as login, so one code path can handle either
        // result.
        System.out.println("🔐 Auto-login with Remember Token...");
        System.out.println("   Account Type: " + accountType);

        try {
            // Every value here is a String, and no rememberMe flag is sent.
            Map<String, String> body = new HashMap<>();
            body.put("rememberToken", rememberToken);
            body.put("accountType", accountType);
            body.put("deviceInfo", deviceInfo != null ? deviceInfo : "DESKTOP");

            String jsonBody = gson.toJson(body);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getBaseUrl() + "/auto-login"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .timeout(Duration.ofSeconds(10))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                LoginResponse loginResponse = gson.fromJson(response.body(), LoginResponse.class);

                if (loginResponse.success) {
                    System.out.println("✅ Auto-login successful!");
                } else {
                    System.out.println("❌ Auto-login failed: " + loginResponse.message);
                }

                return loginResponse;
            } else {
                System.err.println("❌ Auto-login HTTP Error: " + response.statusCode());

                LoginResponse errorResponse = new LoginResponse();
                errorResponse.success = false;
                errorResponse.message = "HTTP Error: " + response.statusCode();
                errorResponse.errorCode = "HTTP_ERROR";
                return errorResponse;
            }

        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            System.err.println("❌ Auto-login request failed: " + e.getMessage());
            e.printStackTrace();

            LoginResponse errorResponse = new LoginResponse();
            errorResponse.success = false;
            errorResponse.message = "Connection failed: " + e.getMessage();
            errorResponse.errorCode = "CONNECTION_ERROR";
            return errorResponse;

        } catch (JsonSyntaxException e) {
            System.err.println("❌ Failed to parse auto-login response: " + e.getMessage());
            e.printStackTrace();

            LoginResponse errorResponse = new LoginResponse();
            errorResponse.success = false;
            errorResponse.message = "Invalid response format";
            errorResponse.errorCode = "PARSE_ERROR";
            return errorResponse;
        }
    }

    // ════════════════════════════════════════════════════════
    // LOGOUT
    // ════════════════════════════════════════════════════════

    public static boolean logout(Long userId) {
        // The result depends only on the status: true for 200, and false for any other status or
        // failure. The reply body is never read, so no parse error can occur.
        System.out.println("🚪 Sending logout request for user: " + userId);

        try {
            Map<String, Long> body = new HashMap<>();
            body.put("userId", userId);

            String jsonBody = gson.toJson(body);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getBaseUrl() + "/logout"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .timeout(Duration.ofSeconds(10))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                System.out.println("✅ Logout successful!");
                return true;
            } else {
                System.err.println("❌ Logout HTTP Error: " + response.statusCode());
                return false;
            }

        } catch (IOException | InterruptedException e) {
            System.err.println("❌ Logout request failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // ════════════════════════════════════════════════════════
    // RESPONSE CLASSES
    // ════════════════════════════════════════════════════════

    public static class LoginResponse {
        /**
         * Filled by Gson from login and auto-login replies, or built by hand on failure with only
         * success, message and errorCode set, which leaves every token, expiry and user field
         * null.
         */
        public boolean success;
        public String message;
        public String errorCode;
        public String accessToken;
        public String refreshToken;
        public String rememberToken;
        /**
         * Expiry values are stored as received; nothing in this class converts or checks them.
         */
        public Long accessTokenExpiry;
        public Long refreshTokenExpiry;
        public UserInfo user;
        public boolean rememberMeEnabled;
        public String accountType;

        @Override
        public String toString() {
            // Includes none of the token fields and shows the user only by username.
            return "LoginResponse{" +
                    "success=" + success +
                    ", message='" + message + '\'' +
                    ", accountType='" + accountType + '\'' +
                    ", user=" + (user != null ? user.username : "null") +
                    ", rememberMeEnabled=" + rememberMeEnabled +
                    '}';
        }
    }

    /**
     * Nested user object of a login reply, filled from its user field; it stays null when the
     * field is absent.
     */
    public static class UserInfo {
        public Long id;
        public String username;
        public String email;
        public String fullName;
        public String role;
        public Long brokerId;
        public boolean active;

        @Override
        public String toString() {
            return "User{" + username + ", role=" + role + "}";
        }
    }

    /**
     * On every failure path this is built by hand with accessToken left null.
     */
    public static class RefreshResponse {
        public boolean success;
        public String message;
        public String accessToken;

        @Override
        public String toString() {
            return "RefreshResponse{success=" + success + ", message='" + message + "'}";
        }
    }

    /**
     * On failure paths only valid and message are set, so userId, username, role and expiresAt
     * stay null.
     */
    public static class ValidateResponse {
        public boolean valid;
        public String message;
        public Long userId;
        public String username;
        public String role;
        public Long expiresAt;

        @Override
        public String toString() {
            return "ValidateResponse{valid=" + valid + ", username='" + username + "', message='" + message + "'}";
        }
    }
}
