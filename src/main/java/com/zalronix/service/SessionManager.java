/*
 * Persists two groups of desktop-client state in per-user java.util.prefs nodes. The first group
 * is the workspace layout: open charts with indicators, drawings and robots, market-watch symbols,
 * window geometry and last order inputs. The second is login data: tokens with expiry times and
 * user profile fields. The instance saveSession packs each chart into a pipe-separated line plus
 * side keys indexed by chart position, and loadSession rebuilds the SessionData, ChartState and
 * IndicatorState holders from them. Auth and single-key methods are static and use the nodes
 * directly, so they need no instance. Most save methods end with flush, and most failures are
 * printed and swallowed rather than thrown.
 */
package com.zalronix.service;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class SessionManager {

    private static SessionManager instance;

    /**
     * Lazily creates the single instance; synchronized so two threads arriving first at once
     * cannot each create one. All state lives in the static Preferences nodes, so the instance
     * holds nothing of its own.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) instance = new SessionManager();
        return instance;
    }

    private SessionManager() { }

    /**
     * Both nodes sit under the per-user preferences root, so each OS user has separate state.
     * clearSession wipes only authPrefs, and the workspace layout in platformPrefs survives until
     * clearPlatformState.
     */
    private static final Preferences authPrefs = Preferences.userRoot().node("com/zalronix/auth");
    private static final Preferences platformPrefs = Preferences.userRoot().node("com/zalronix/platform-state");

    /**
     * Key names in authPrefs; renaming one orphans values already stored under the old name, which
     * then read back as defaults.
     */
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCESS_TOKEN_EXPIRY = "accessTokenExpiry";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_REFRESH_TOKEN_EXPIRY = "refreshTokenExpiry";
    private static final String KEY_REMEMBER_TOKEN = "rememberToken";
    private static final String KEY_REMEMBER_TOKEN_EXPIRY = "rememberTokenExpiry";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FULL_NAME = "fullName";
    private static final String KEY_ROLE = "role";
    private static final String KEY_BROKER_ID = "brokerId";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_ACCOUNT_TYPE = "accountType";
    private static final String KEY_REMEMBER_ME_ENABLED = "rememberMeEnabled";
    private static final String KEY_LAST_LOGIN_TIME = "lastLoginTime";
    private static final String KEY_DEVICE_INFO = "deviceInfo";

    /**
     * These two keys live in platformPrefs, so clearPlatformState also resets them;
     * KEY_AUTO_TRADING is distinct from the per-chart charts.N.autoTrading keys.
     */
    private static final String KEY_ACTIVE_PROFILE = "activeProfile";
    private static final String KEY_AUTO_TRADING = "autoTradingEnabled";

    /**
     * One open chart window. Only symbol, timeframe, maximized, indicators, windowId and minimized
     * travel in the serialized line; the drawing, robot and auto-trading fields are filled by
     * saveSession and loadSession from separate keys.
     */
    public static class ChartState {
        public String symbol;
        public String timeframe;
        public boolean maximized = false;
        public boolean minimized = false;
        public List<IndicatorState> indicators = new ArrayList<>();
        public String drawingToolsJson = null;
        public String robotName = null;
        public String robotInputsJson = null;
        public boolean autoTradingEnabled = false;
        public String windowId = null;

        public ChartState() {}
        public ChartState(String symbol, String timeframe) {
            this.symbol = symbol;
            this.timeframe = timeframe;
        }

        /**
         * Writes the line format symbol|timeframe|maximized|ind1;ind2|windowId|minimized. A null
         * windowId is written as an empty field. Drawings, robot and auto-trading are stored under separate
         * keys by saveSession, not in this string.
         */
        public String serialize() {
            StringBuilder sb = new StringBuilder();
            // A null symbol or timeframe is appended as the text null and reads back as the string
            // "null". Fields must not contain '|', since deserialize splits on it, and indicator
            // strings must not contain ';'.
            sb.append(symbol).append("|").append(timeframe).append("|").append(maximized).append("|");
            for (int i = 0; i < indicators.size(); i++) {
                if (i > 0) sb.append(";");
                sb.append(indicators.get(i).serialize());
            }
            // Example: EURUSD, H1, not maximized, indicators RSI::{} and MA::{}, windowId w1 gives
            // EURUSD|H1|false|RSI::{};MA::{}|w1|false.
            sb.append("|");
            sb.append(windowId != null ? windowId : "");
            sb.append("|").append(minimized);
            return sb.toString();
        }

        /**
         * Returns null for null, empty, or fewer than two fields. Every later field is optional
         * and keeps its default when missing or empty, so EURUSD|H1 loads as a chart with no
         * indicators, null windowId, not maximized or minimized.
         */
        public static ChartState deserialize(String data) {
            if (data == null || data.isEmpty()) return null;
            // The -1 limit keeps trailing empty fields, so EURUSD|H1|false|||false still yields
            // six parts and minimized lands in parts[5].
            String[] parts = data.split("\\|", -1);
            if (parts.length < 2) return null;

            ChartState state = new ChartState(parts[0], parts[1]);
            if (parts.length >= 3 && !parts[2].isEmpty()) {
                // Any text other than true, case ignored, parses as false.
                state.maximized = Boolean.parseBoolean(parts[2]);
            }

            if (parts.length >= 4 && !parts[3].isEmpty()) {
                // An empty entry, as in A::{};;B::{}, makes IndicatorState.deserialize return null
                // and is dropped instead of failing the whole chart.
                String[] indParts = parts[3].split(";");
                for (String ip : indParts) {
                    IndicatorState ind = IndicatorState.deserialize(ip);
                    if (ind != null) state.indicators.add(ind);
                }
            }

            if (parts.length >= 5 && !parts[4].isEmpty()) {
                state.windowId = parts[4];
            }

            if (parts.length >= 6 && !parts[5].isEmpty()) {
                state.minimized = Boolean.parseBoolean(parts[5]);
            }

            return state;
        }
    }

    /**
     * An indicator attached to a chart: its name and its parameters as JSON text, which this class
     * stores but does not parse.
     */
    public static class IndicatorState {
        public String name;
        public String paramsJson;

        public IndicatorState() {}
        public IndicatorState(String name, String paramsJson) {
            this.name = name;
            this.paramsJson = paramsJson;
        }

        /**
         * Serializes as name::json.
         */
        public String serialize() {
            // A null paramsJson is written as an empty tail, which deserialize turns into {}, so
            // null does not survive a round trip.
            return name + "::" + (paramsJson != null ? paramsJson : "");
        }

        /**
         * Parses name::json, falling back to the single-colon legacy forms.
         */
        public static IndicatorState deserialize(String s) {
            // Tries the three forms in order. The double-colon check must come first, since the
            // single-colon fallback would cut RSI::{} at its first colon and leave :{} as the
            // params.
            if (s == null || s.isEmpty()) return null;

            // NEW FORMAT: name::json
            int doubleColonIdx = s.indexOf("::");
            if (doubleColonIdx >= 0) {
                // RSI::{"period":14} gives name RSI and params {"period":14}; the first :: wins,
                // so the name never contains it.
                String name = s.substring(0, doubleColonIdx).trim();
                String paramsJson = s.substring(doubleColonIdx + 2).trim();
                if (paramsJson.isEmpty()) paramsJson = "{}";
                return new IndicatorState(name, paramsJson);
            }

            // LEGACY: BSL:name:json
            if (s.startsWith("BSL:")) {
                // The search starts at index 4, past the prefix, so the name keeps it: BSL:RSI:{}
                // gives name BSL:RSI and params {}. With no further colon, the whole trimmed
                // string, prefix included, becomes the name.
                int firstColonIdx = s.indexOf(':', 4);
                if (firstColonIdx < 0) {
                    return new IndicatorState(s.trim(), "{}");
                }
                String name = s.substring(0, firstColonIdx).trim();
                String paramsJson = s.substring(firstColonIdx + 1).trim();
                if (paramsJson.isEmpty()) paramsJson = "{}";
                return new IndicatorState(name, paramsJson);
            }

            // LEGACY: name:json (no BSL)
            int firstColonIdx = s.indexOf(':');
            if (firstColonIdx < 0) {
                return new IndicatorState(s.trim(), "{}");
            }

            String name = s.substring(0, firstColonIdx).trim();
            String paramsJson = s.substring(firstColonIdx + 1).trim();
            if (paramsJson.isEmpty()) paramsJson = "{}";
            return new IndicatorState(name, paramsJson);
        }
    }

    /**
     * Whole workspace snapshot passed to saveSession and returned by loadSession. The field
     * initializers match the defaults loadSession uses for missing keys, so a fresh object and a
     * load from an empty node look the same.
     */
    public static class SessionData {
        public List<ChartState> openCharts = new ArrayList<>();
        public int activeChartIndex = 0;
        public List<String> marketWatchSymbols = new ArrayList<>();
        public double windowX = -1;
        public double windowY = -1;
        public double windowWidth = 1280;
        public double windowHeight = 720;
        public boolean windowMaximized = false;
        public boolean sidebarVisible = true;
        public double mainSplitPosition = 0.2;
        public double lastOrderVolume = 0.1;
        public String lastOrderSymbol = "";
        public String lastOrderType = "Market Execution";
    }

    /**
     * Rewrites the workspace node: clears old per-chart keys, writes each chart at its list index,
     * then the scalar settings, and flushes once at the end. Any exception, including a null data
     * argument or flush failing, is printed and swallowed, so the caller cannot tell whether the
     * save happened, and keys put before the failure remain in the node.
     */
    public void saveSession(SessionData data) {
        try {
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("💾 SAVING PLATFORM STATE");

            // Removes keys for indices 0 through oldCount+29, beyond the old count, so leftover
            // entries past it are cleared too. This must run before writing, or a chart that now
            // has no drawings or robot would reload the side keys of the previous chart at that
            // index.
            int oldCount = platformPrefs.getInt("charts.count", 0);
            for (int i = 0; i < oldCount + 30; i++) {
                platformPrefs.remove("charts." + i);
                platformPrefs.remove("charts." + i + ".drawing");
                platformPrefs.remove("charts." + i + ".robot");
                platformPrefs.remove("charts." + i + ".robotInputs");
                platformPrefs.remove("charts." + i + ".autoTrading");
            }

            // charts.count is written even when zero, which lets loadSession tell a saved empty
            // workspace from one never saved.
            int chartCount = data.openCharts != null ? data.openCharts.size() : 0;
            platformPrefs.putInt("charts.count", chartCount);
            for (int i = 0; i < chartCount; i++) {
                ChartState cs = data.openCharts.get(i);

                platformPrefs.put("charts." + i, cs.serialize());

                // Empty strings and the JSON text [] count as no drawings, leaving the key absent
                // so loadSession reads null.
                if (cs.drawingToolsJson != null && !cs.drawingToolsJson.isEmpty() && !cs.drawingToolsJson.equals("[]")) {
                    String drawingData = cs.drawingToolsJson;
                    // Keeps the stored value within the Preferences limit of 8192 characters per
                    // value, because put rejects longer values. Larger drawings are not stored,
                    // since a cut value would not be valid JSON.
                    if (drawingData.length() > Preferences.MAX_VALUE_LENGTH) {
                        System.out.println("   ⚠️ Drawing JSON too large (" + drawingData.length() + "), not saved");
                    } else {
                        platformPrefs.put("charts." + i + ".drawing", drawingData);
                        System.out.println("   🎨 Chart " + i + " drawings: " + cs.drawingToolsJson.length() + " chars");
                    }
                }

                // Robot inputs and auto-trading are written only with a robot name, and
                // loadSession reads them only when the name exists, so both sides must keep this
                // gate in step.
                if (cs.robotName != null && !cs.robotName.isEmpty()) {
                    platformPrefs.put("charts." + i + ".robot", cs.robotName);

                    if (cs.robotInputsJson != null && !cs.robotInputsJson.isEmpty()) {
                        String inputsData = cs.robotInputsJson;
                        // Over-long inputs are skipped without a message: the robot name is kept
                        // but restores with null inputs.
                        if (inputsData.length() <= Preferences.MAX_VALUE_LENGTH) {
                            platformPrefs.put("charts." + i + ".robotInputs", inputsData);
                        }
                    }

                    platformPrefs.putBoolean("charts." + i + ".autoTrading", cs.autoTradingEnabled);
                    System.out.println("   🤖 Chart " + i + " robot: " + cs.robotName +
                            (cs.autoTradingEnabled ? " [ACTIVE]" : " [PAUSED]"));
                }
            }
            // Stored as given, without comparison to chartCount.
            platformPrefs.putInt("charts.active", data.activeChartIndex);
            System.out.println("   📊 Charts: " + chartCount + " (active: " + data.activeChartIndex + ")");

            // Symbols are joined with commas; a null or empty list removes the key so loadSession
            // yields an empty list.
            if (data.marketWatchSymbols != null && !data.marketWatchSymbols.isEmpty()) {
                platformPrefs.put("mw.symbols", String.join(",", data.marketWatchSymbols));
            } else {
                platformPrefs.remove("mw.symbols");
            }

            platformPrefs.putDouble("window.x", data.windowX);
            platformPrefs.putDouble("window.y", data.windowY);
            platformPrefs.putDouble("window.width", data.windowWidth);
            platformPrefs.putDouble("window.height", data.windowHeight);
            platformPrefs.putBoolean("window.maximized", data.windowMaximized);
            System.out.println("   🪟 " + (int)data.windowWidth + "x" + (int)data.windowHeight +
                    (data.windowMaximized ? " (max)" : ""));

            platformPrefs.putBoolean("sidebar.visible", data.sidebarVisible);
            platformPrefs.putDouble("split.main", data.mainSplitPosition);

            platformPrefs.putDouble("order.volume", data.lastOrderVolume);
            // put rejects null values, so null order fields are replaced with the same defaults
            // loadSession uses.
            platformPrefs.put("order.symbol", data.lastOrderSymbol != null ? data.lastOrderSymbol : "");
            platformPrefs.put("order.type", data.lastOrderType != null ? data.lastOrderType : "Market Execution");
            System.out.println("   📝 Volume=" + data.lastOrderVolume + " Symbol=" + data.lastOrderSymbol);

            // Forces the pending writes to the backing store before reporting success.
            platformPrefs.flush();
            System.out.println("✅ PLATFORM STATE SAVED");
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        } catch (Exception e) {
            System.err.println("❌ Failed to save platform state: " + e.getMessage());
        }
    }

    /**
     * Returns a SessionData in every case: defaults when nothing was saved, or whatever was filled
     * so far if an exception interrupts reading.
     */
    public SessionData loadSession() {
        SessionData data = new SessionData();
        try {
            // Default -1 marks a node never saved, since saveSession always writes a count of zero
            // or more.
            int chartCount = platformPrefs.getInt("charts.count", -1);
            if (chartCount < 0) {
                System.out.println("ℹ️ No saved platform state");
                return data;
            }

            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("📖 LOADING PLATFORM STATE");

            // Missing or unparsable entries are skipped, so openCharts may hold fewer charts than
            // chartCount, and later charts move to lower list positions than their stored index.
            for (int i = 0; i < chartCount; i++) {
                String serialized = platformPrefs.get("charts." + i, null);
                if (serialized != null) {
                    ChartState cs = ChartState.deserialize(serialized);
                    if (cs != null) {
                        cs.drawingToolsJson = platformPrefs.get("charts." + i + ".drawing", null);
                        if (cs.drawingToolsJson != null) {
                            System.out.println("   🎨 Chart " + i + " drawings: " + cs.drawingToolsJson.length() + " chars");
                        }

                        cs.robotName = platformPrefs.get("charts." + i + ".robot", null);
                        if (cs.robotName != null) {
                            cs.robotInputsJson = platformPrefs.get("charts." + i + ".robotInputs", null);
                            cs.autoTradingEnabled = platformPrefs.getBoolean("charts." + i + ".autoTrading", false);
                            System.out.println("   🤖 Chart " + i + " robot: " + cs.robotName +
                                    (cs.autoTradingEnabled ? " [ACTIVE]" : " [PAUSED]"));
                        }

                        data.openCharts.add(cs);
                    }
                }
            }
            // Read as stored; after skipped entries it can exceed the last index of openCharts.
            data.activeChartIndex = platformPrefs.getInt("charts.active", 0);
            System.out.println("   📊 Charts: " + data.openCharts.size());

            // Splitting EURUSD, ,GBPUSD trims each part and drops blanks, giving [EURUSD, GBPUSD].
            String symbolsStr = platformPrefs.get("mw.symbols", "");
            if (!symbolsStr.isEmpty()) {
                for (String s : symbolsStr.split(",")) {
                    if (!s.trim().isEmpty()) {
                        data.marketWatchSymbols.add(s.trim());
                    }
                }
            }

            data.windowX = platformPrefs.getDouble("window.x", -1);
            data.windowY = platformPrefs.getDouble("window.y", -1);
            data.windowWidth = platformPrefs.getDouble("window.width", 1280);
            data.windowHeight = platformPrefs.getDouble("window.height", 720);
            data.windowMaximized = platformPrefs.getBoolean("window.maximized", false);

            data.sidebarVisible = platformPrefs.getBoolean("sidebar.visible", true);
            data.mainSplitPosition = platformPrefs.getDouble("split.main", 0.2);

            data.lastOrderVolume = platformPrefs.getDouble("order.volume", 0.1);
            data.lastOrderSymbol = platformPrefs.get("order.symbol", "");
            data.lastOrderType = platformPrefs.get("order.type", "Market Execution");

            System.out.println("   🪟 " + (int)data.windowWidth + "x" + (int)data.windowHeight);
            System.out.println("   📝 Volume=" + data.lastOrderVolume);
            System.out.println("✅ PLATFORM STATE LOADED");
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        } catch (Exception e) {
            System.err.println("❌ Failed to load: " + e.getMessage());
        }
        return data;
    }

    /**
     * Shares the order.volume key with saveSession and loadSession, so whichever of them writes
     * last wins.
     */
    public static double getLastOrderVolume() {
        return platformPrefs.getDouble("order.volume", 0.1);
    }

    /**
     * Writes and flushes this single key at once; any failure is ignored silently.
     */
    public static void saveLastOrderVolume(double volume) {
        try {
            platformPrefs.putDouble("order.volume", volume);
            platformPrefs.flush();
        } catch (Exception e) { }
    }

    public static String getLastOrderSymbol() {
        return platformPrefs.get("order.symbol", "");
    }

    public static void saveLastOrderSymbol(String symbol) {
        try {
            // A null symbol is stored as an empty string, matching the default getLastOrderSymbol
            // returns.
            platformPrefs.put("order.symbol", symbol != null ? symbol : "");
            platformPrefs.flush();
        } catch (Exception e) { }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // AUTH METHODS
    // ═══════════════════════════════════════════════════════════════════════════

    public static void saveSession(AuthenticationAPIClient.LoginResponse response, String deviceInfo) {
        // Stores a login result in the auth node. Each token is written only together with its
        // expiry, and absent parts of the response leave older stored values in place; only email
        // and full name are removed when null.
        System.out.println("💾 Saving auth session for: " + (response.user != null ? response.user.username : null));
        try {
            if (response.accessToken != null && response.accessTokenExpiry != null) {
                authPrefs.put(KEY_ACCESS_TOKEN, response.accessToken);
                authPrefs.putLong(KEY_ACCESS_TOKEN_EXPIRY, response.accessTokenExpiry);
            }
            if (response.refreshToken != null && response.refreshTokenExpiry != null) {
                authPrefs.put(KEY_REFRESH_TOKEN, response.refreshToken);
                authPrefs.putLong(KEY_REFRESH_TOKEN_EXPIRY, response.refreshTokenExpiry);
            }
            if (response.rememberToken != null) {
                authPrefs.put(KEY_REMEMBER_TOKEN, response.rememberToken);
            }
            if (response.user != null) {
                // put throws NullPointerException on a null value, so a null username or role
                // skips the rest of the method, flush included, and only the catch message shows
                // it; putOrRemove avoids this for the optional fields.
                authPrefs.putLong(KEY_USER_ID, response.user.id);
                authPrefs.put(KEY_USERNAME, response.user.username);
                putOrRemove(KEY_EMAIL, response.user.email);
                putOrRemove(KEY_FULL_NAME, response.user.fullName);
                authPrefs.put(KEY_ROLE, response.user.role);
                authPrefs.putLong(KEY_BROKER_ID, response.user.brokerId);
                authPrefs.putBoolean(KEY_ACTIVE, response.user.active);
            }
            if (response.accountType != null) {
                authPrefs.put(KEY_ACCOUNT_TYPE, response.accountType);
            }
            // These three are written on every call whatever the response holds; lastLoginTime is
            // the local clock in epoch milliseconds.
            authPrefs.putBoolean(KEY_REMEMBER_ME_ENABLED, response.rememberMeEnabled);
            authPrefs.putLong(KEY_LAST_LOGIN_TIME, System.currentTimeMillis());
            authPrefs.put(KEY_DEVICE_INFO, deviceInfo != null ? deviceInfo : "UNKNOWN");
            authPrefs.flush();
            System.out.println("✅ Auth session saved");
        } catch (Exception e) {
            System.err.println("❌ Failed to save auth: " + e.getMessage());
        }
    }

    /**
     * Removing on null keeps a previous user's email or name from surviving into the next login.
     */
    private static void putOrRemove(String key, String value) {
        if (value != null) authPrefs.put(key, value); else authPrefs.remove(key);
    }

    /**
     * Returns null when no username is stored, the marker for no saved login. Missing ids read as
     * -1 and missing expiries as 0, so an absent expiry counts as expired; userId and brokerId are
     * boxed from these, giving -1 rather than the null that getUserId and getBrokerId return.
     */
    public static Session loadAuthSession() {
        try {
            String username = authPrefs.get(KEY_USERNAME, null);
            if (username == null) return null;

            Session session = new Session();
            session.userId = authPrefs.getLong(KEY_USER_ID, -1);
            session.username = username;
            session.email = authPrefs.get(KEY_EMAIL, null);
            session.fullName = authPrefs.get(KEY_FULL_NAME, null);
            session.role = authPrefs.get(KEY_ROLE, null);
            session.brokerId = authPrefs.getLong(KEY_BROKER_ID, -1);
            session.active = authPrefs.getBoolean(KEY_ACTIVE, false);
            session.accountType = authPrefs.get(KEY_ACCOUNT_TYPE, null);

            session.accessToken = authPrefs.get(KEY_ACCESS_TOKEN, null);
            session.accessTokenExpiry = authPrefs.getLong(KEY_ACCESS_TOKEN_EXPIRY, 0);

            session.refreshToken = authPrefs.get(KEY_REFRESH_TOKEN, null);
            session.refreshTokenExpiry = authPrefs.getLong(KEY_REFRESH_TOKEN_EXPIRY, 0);

            session.rememberToken = authPrefs.get(KEY_REMEMBER_TOKEN, null);
            session.rememberTokenExpiry = authPrefs.getLong(KEY_REMEMBER_TOKEN_EXPIRY, 0);

            session.rememberMeEnabled = authPrefs.getBoolean(KEY_REMEMBER_ME_ENABLED, false);
            session.lastLoginTime = authPrefs.getLong(KEY_LAST_LOGIN_TIME, 0);
            session.deviceInfo = authPrefs.get(KEY_DEVICE_INFO, "UNKNOWN");

            return session;
        } catch (Exception e) {
            System.err.println("❌ " + e.getMessage());
            return null;
        }
    }

    public static boolean isAccessTokenValid() {
        // Expiries are epoch milliseconds compared with the local clock; a missing key reads as 0
        // and counts as invalid.
        return authPrefs.getLong(KEY_ACCESS_TOKEN_EXPIRY, 0) > System.currentTimeMillis();
    }

    public static boolean isRefreshTokenValid() {
        return authPrefs.getLong(KEY_REFRESH_TOKEN_EXPIRY, 0) > System.currentTimeMillis();
    }

    public static boolean isRememberTokenValid() {
        return authPrefs.getLong(KEY_REMEMBER_TOKEN_EXPIRY, 0) > System.currentTimeMillis();
    }

    public static boolean hasValidSession() {
        // Needs a stored username and at least one unexpired expiry; the token strings themselves
        // are not checked for presence.
        return authPrefs.get(KEY_USERNAME, null) != null &&
                (isAccessTokenValid() || isRefreshTokenValid() || isRememberTokenValid());
    }

    /**
     * Removes every key in the auth node, user fields included, then flushes; workspace state is
     * left untouched.
     */
    public static void clearSession() {
        System.out.println("🗑️ Clearing session...");
        try {
            authPrefs.clear();
            authPrefs.flush();
            System.out.println("✅ Auth session cleared");
        } catch (Exception e) {
            System.err.println("❌ " + e.getMessage());
        }
    }

    /**
     * Empties the workspace node, which also drops the active profile, the global auto-trading
     * flag and the last-order values; errors are ignored.
     */
    public static void clearPlatformState() {
        try {
            platformPrefs.clear();
            platformPrefs.flush();
        } catch (Exception e) { }
    }

    /**
     * Writes without flush and leaves the stored expiry unchanged, so isAccessTokenValid keeps
     * judging by the previous expiry; a null token makes put throw.
     */
    public static void storeAccessToken(String token) { authPrefs.put(KEY_ACCESS_TOKEN, token); }
    public static String getAccessToken() { return authPrefs.get(KEY_ACCESS_TOKEN, null); }
    public static String getRefreshToken() { return authPrefs.get(KEY_REFRESH_TOKEN, null); }
    public static String getRememberToken() { return authPrefs.get(KEY_REMEMBER_TOKEN, null); }
    /**
     * Zero, negative or missing ids become null.
     */
    public static Long getUserId() {
        long id = authPrefs.getLong(KEY_USER_ID, -1);
        return id > 0 ? id : null;
    }
    public static String getUsername() { return authPrefs.get(KEY_USERNAME, null); }
    public static String getRole() { return authPrefs.get(KEY_ROLE, null); }
    public static Long getBrokerId() {
        long id = authPrefs.getLong(KEY_BROKER_ID, -1);
        return id > 0 ? id : null;
    }
    public static String getAccountType() { return authPrefs.get(KEY_ACCOUNT_TYPE, null); }

    public static String getActiveProfile() {
        return platformPrefs.get(KEY_ACTIVE_PROFILE, null);
    }

    public static void saveActiveProfile(String profileName) {
        try {
            // A null name is stored as Default, so getActiveProfile returns null only before any
            // profile is saved or after clearPlatformState.
            platformPrefs.put(KEY_ACTIVE_PROFILE, profileName != null ? profileName : "Default");
            platformPrefs.flush();
        } catch (Exception e) {
            System.err.println("⚠️ Could not save active profile: " + e.getMessage());
        }
    }

    public static boolean getAutoTradingEnabled() {
        return platformPrefs.getBoolean(KEY_AUTO_TRADING, false);
    }

    public static void saveAutoTradingEnabled(boolean enabled) {
        try {
            // Global flag kept apart from the per-chart autoTrading values that saveSession
            // writes.
            platformPrefs.putBoolean(KEY_AUTO_TRADING, enabled);
            platformPrefs.flush();
        } catch (Exception e) {
            System.err.println("⚠️ Could not save autoTrading state: " + e.getMessage());
        }
    }

    /**
     * Snapshot of the auth node built by loadAuthSession; changing its fields does not write back
     * to preferences.
     */
    public static class Session {
        public Long userId;
        public String username;
        public String email;
        public String fullName;
        public String role;
        public Long brokerId;
        public boolean active;
        public String accountType;

        public String accessToken;
        public long accessTokenExpiry;
        public String refreshToken;
        public long refreshTokenExpiry;
        public String rememberToken;
        public long rememberTokenExpiry;

        public boolean rememberMeEnabled;
        public long lastLoginTime;
        public String deviceInfo;

        /**
         * Expired means strictly past the expiry, while isAccessTokenValid needs the expiry
         * strictly after now, so at that exact millisecond a token is neither expired here nor
         * valid there.
         */
        public boolean isAccessTokenExpired() { return System.currentTimeMillis() > accessTokenExpiry; }
        public boolean isRefreshTokenExpired() { return System.currentTimeMillis() > refreshTokenExpiry; }
        public boolean isRememberTokenExpired() { return System.currentTimeMillis() > rememberTokenExpiry; }
        /**
         * Integer division truncates toward zero: 150000 ms left gives 2, and 30000 ms past gives
         * 0, not -1; only more than a minute past gives negative values.
         */
        public int getAccessTokenExpiryMinutes() { return (int) ((accessTokenExpiry - System.currentTimeMillis()) / 60000); }

        @Override
        public String toString() {
            // Shows username, role and account type; tokens and ids are left out of the text.
            return "Session{user='" + username + "', role='" + role + "', type='" + accountType + "'}";
        }
    }
}
