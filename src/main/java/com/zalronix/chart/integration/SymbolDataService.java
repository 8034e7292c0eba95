/*
 * Keeps an in-memory catalogue of trading symbols grouped into folders, fills it from JSON
 * messages that arrive through the shared IntegrationClient, and forwards live bid/ask messages to
 * the market watch controller. The singleton registers handleMessage in its constructor, and that
 * method sends each incoming message to one of three handlers by matching a substring of its type.
 * A symbols response replaces the folder and symbol caches wholesale, while a settings update
 * patches one SymbolInfo in place or creates it. Hidden symbols are tracked in their own set,
 * apart from each SymbolInfo's visible flag. Listeners are called on the JavaFX application thread
 * through Platform.runLater.
 */
package com.zalronix.chart.integration;

import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * SymbolDataService - የምልክቶች ውሂብ አስተዳዳሪ
 *
 * - Symbols data receive & parse
 * - Folders management
 * - Symbol visibility
 */
public class SymbolDataService {
    /**
     * Eager singleton: building it during class initialization also registers the message handler,
     * so messages are only handled once this class has been initialized, typically by the first
     * getInstance call.
     */
    private static final SymbolDataService INSTANCE = new SymbolDataService();
    private static final Gson gson = new Gson();
    public static SymbolDataService getInstance() {
        return INSTANCE;
    }
    // ═══════════════════════════════════════════════════════════════════════════
    // DATA CACHES
    // ═══════════════════════════════════════════════════════════════════════════

    private final Map<String, SymbolInfo> symbolsCache = new ConcurrentHashMap<>();
    /**
     * Folders keyed by id; only folders whose parsed id is non-null are stored here, and
     * getFolderCount reports this map's size.
     */
    private final Map<Long, FolderInfo> foldersCache = new ConcurrentHashMap<>();
    /**
     * Not cleared when a new symbols response is applied, only by clearData, so a hidden symbol
     * stays hidden across reloads even though the reloaded SymbolInfo carries its own visible
     * flag.
     */
    private final Set<String> hiddenSymbols = ConcurrentHashMap.newKeySet();
    /**
     * Same folders as foldersCache, kept sorted by displayOrder; the copy-on-write list lets
     * getters iterate without ConcurrentModificationException while a response clears and refills
     * it.
     */
    private final List<FolderInfo> foldersOrdered = new CopyOnWriteArrayList<>();

    // ═══════════════════════════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════════════════════════

    private volatile boolean dataLoaded = false;
    /**
     * Holds the broker id of the most recent requestSymbolsData call, set whether or not the send
     * succeeded.
     */
    private volatile Long currentBrokerId;

    // ═══════════════════════════════════════════════════════════════════════════
    // LISTENERS
    // ═══════════════════════════════════════════════════════════════════════════

    private final List<Consumer<List<FolderInfo>>> dataLoadedListeners = new CopyOnWriteArrayList<>();
    /**
     * Each listener receives the symbol name whose hidden state was just set.
     */
    private final List<Consumer<String>> symbolVisibilityListeners = new CopyOnWriteArrayList<>();
    /**
     * Each listener receives the symbol name and the cached SymbolInfo object after a settings
     * update has been applied to it.
     */
    private final List<BiConsumer<String, SymbolInfo>> symbolSettingsListeners = new CopyOnWriteArrayList<>();
    /**
     * Counts price messages that carried a symbol; it drives log frequency and is reset by
     * clearData.
     */
    private long priceUpdateCount = 0;
    // Private constructor


    private SymbolDataService() {
        // ✅ message handler ጨምር
        IntegrationClient.getInstance().addMessageHandler(this::handleMessage);
    }



    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ SEND SYMBOLS DATA REQUEST
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * ✅ ከ Broker Admin የምልክቶች ውሂብ ጠይቅ
     */
    public void requestSymbolsData(Long brokerId) {
        this.currentBrokerId = brokerId;

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📤 Requesting Symbols Data from Broker Admin");
        System.out.println("   Broker ID: " + brokerId);
        System.out.println("═══════════════════════════════════════════════════════════════");

        // Insertion-ordered map of the request fields; no reply is awaited here, and the caches
        // change only when handleMessage later sees a SYMBOLS_DATA_RESPONSE.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", "SYMBOLS_DATA_REQUEST");
        request.put("brokerId", brokerId);
        request.put("timestamp", System.currentTimeMillis());


        // A false result only logs; nothing is retried and any previously loaded data stays as it
        // was.
        if (IntegrationClient.getInstance().send(request)) {
            System.out.println("✅ Request sent successfully");
        } else {
            System.err.println("❌ Failed to send request - WebSocket not connected");
        }


    }



    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ SYMBOL VISIBILITY (Hide/Show)
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * ✅ Set symbol visibility
     */
    public void setSymbolVisibility(String symbol, boolean visible) {
        // Set semantics make repeated hides or shows no-ops on the set itself, though listeners
        // are still notified each time.
        if (visible) {
            hiddenSymbols.remove(symbol);
        } else {
            hiddenSymbols.add(symbol);
        }

        // ✅ Update cached symbol
        SymbolInfo symbolInfo = symbolsCache.get(symbol);
        // For a symbol not yet cached only the hidden set changes, which still takes effect later
        // because getVisibleSymbols consults the set.
        if (symbolInfo != null) {
            symbolInfo.setVisible(visible);
        }

        notifyVisibilityChange(symbol);
        System.out.println((visible ? "👁️ Show" : "🙈 Hide") + " symbol: " + symbol);
    }


    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ GETTERS
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * ✅ Get all folders
     */
    public List<FolderInfo> getAllFolders() {
        // Returns a snapshot copy, so callers can modify it without touching the ordered cache.
        return new ArrayList<>(foldersOrdered);
    }

    /**
     * ✅ Get folder by ID
     */
    public FolderInfo getFolder(Long folderId) {
        return foldersCache.get(folderId);
    }

    /**
     * ✅ Get folder by code
     */
    public FolderInfo getFolderByCode(String folderCode) {
        // Linear scan in display order; folderCode must be non-null because it is the receiver of
        // equals, and folders with a null code never match.
        return foldersOrdered.stream()
                .filter(f -> folderCode.equals(f.getFolderCode()))
                .findFirst()
                .orElse(null);
    }

    /**
     * ✅ Find folder containing symbol
     */
    public FolderInfo getFolderForSymbol(String symbol) {
        // Scans folders in display order and returns the first one listing the symbol, so a symbol
        // listed in two folders resolves to the earlier-ordered folder; symbols created only by a
        // settings update belong to no folder and give null.
        for (FolderInfo folder : foldersOrdered) {
            for (SymbolInfo info : folder.getSymbols()) {
                if (info.getSymbol().equals(symbol)) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * ✅ Get symbol info
     */
    public SymbolInfo getSymbol(String symbol) {
        return symbolsCache.get(symbol);
    }

    /**
     * ✅ Get all symbols
     */
    public List<SymbolInfo> getAllSymbols() {
        return new ArrayList<>(symbolsCache.values());
    }

    /**
     * ✅ Get visible symbols only
     */
    public List<SymbolInfo> getVisibleSymbols() {
        // A symbol must pass both checks: for example, a SymbolInfo whose visible flag is true but
        // whose name is in hiddenSymbols is excluded; Stream.toList returns an unmodifiable list.
        return symbolsCache.values().stream()
                .filter(s -> s.isVisible() && !hiddenSymbols.contains(s.getSymbol()))
                .toList();
    }

    /**
     * ✅ Check if symbol is hidden
     */
    public boolean isSymbolHidden(String symbol) {
        return hiddenSymbols.contains(symbol);
    }

    /**
     * ✅ Check if data is loaded
     */
    public boolean isDataLoaded() { return dataLoaded; }

    /**
     * ✅ Get symbol count
     */
    public int getSymbolCount() { return symbolsCache.size(); }

    /**
     * ✅ Get folder count
     */
    public int getFolderCount() { return foldersCache.size(); }

    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ LISTENERS
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * ✅ Add data loaded listener
     */
    public void addDataLoadedListener(Consumer<List<FolderInfo>> listener) {
        // Null is ignored but duplicates are not, so adding the same listener twice makes it fire
        // twice per load.
        if (listener != null) dataLoadedListeners.add(listener);
    }

    /**
     * ✅ Remove data loaded listener
     */
    public void removeDataLoadedListener(Consumer<List<FolderInfo>> listener) {
        dataLoadedListeners.remove(listener);
    }

    /**
     * ✅ Add visibility change listener
     */
    public void addVisibilityListener(Consumer<String> listener) {
        if (listener != null) symbolVisibilityListeners.add(listener);
    }

    /**
     * ✅ Add symbol settings listener
     */
    public void addSymbolSettingsListener(BiConsumer<String, SymbolInfo> listener) {
        if (listener != null) symbolSettingsListeners.add(listener);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ MESSAGE HANDLER
    // ═══════════════════════════════════════════════════════════════════════════

    private void handleMessage(String message) {
        // Matching needs the exact compact form "type":"X" with no spaces around the colon; a
        // message formatted otherwise, or of another type, is silently ignored, and the first
        // matching branch wins.
        try {
            if (message.contains("\"type\":\"SYMBOLS_DATA_RESPONSE\"")) {
                handleSymbolsDataResponse(message);
            }
            else if (message.contains("\"type\":\"PRICE_UPDATE\"")) {
                handlePriceUpdate(message);
            }
            else if (message.contains("\"type\":\"SYMBOL_SETTINGS_UPDATE\"")) {
                handleSymbolSettingsUpdate(message);
            }
        } catch (Exception e) {
            System.err.println("❌ Error handling message: " + e.getMessage());
        }
    }


    /**
     * ✅ Handle SYMBOL_SETTINGS_UPDATE
     */
    private void handleSymbolSettingsUpdate(String message) {
        try {
            // A message that is not a JSON object throws here and ends up in the catch below,
            // leaving the cache untouched.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            String symbol = getString(json, "symbol");

            if (symbol == null || symbol.isEmpty()) {
                System.err.println("❌ SYMBOL_SETTINGS_UPDATE: No symbol in message");
                return;
            }

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("🔄 SYMBOL SETTINGS UPDATE RECEIVED");
            System.out.println("   Symbol: " + symbol);
            System.out.println("═══════════════════════════════════════════════════════════════");

            // ✅ Get existing symbol info from cache
            SymbolInfo symbolInfo = symbolsCache.get(symbol);

            // A new entry is cached but added to no folder, so getSymbol and getAllSymbols see it
            // while getFolderForSymbol does not.
            if (symbolInfo == null) {
                // Symbol not in cache - create new entry
                System.out.println("⚠️ Symbol not in cache, creating new entry: " + symbol);
                symbolInfo = new SymbolInfo();
                symbolInfo.setSymbol(symbol);
            }

            // ✅ Update DIGITS (precision)
            if (json.has("digits") && !json.get("digits").isJsonNull()) {
                int oldDigits = symbolInfo.getDigits();
                // An existing entry is mutated in place, so if a later field fails to convert, the
                // fields already set stay on the cached object but listeners are not notified.
                int newDigits = json.get("digits").getAsInt();
                symbolInfo.setDigits(newDigits);
                System.out.println("   ✅ Digits: " + oldDigits + " → " + newDigits);
            }

            // ✅ Update other fields
            if (json.has("contractSize") && !json.get("contractSize").isJsonNull()) {
                symbolInfo.setContractSize(json.get("contractSize").getAsDouble());
                System.out.println("   ✅ Contract Size: " + symbolInfo.getContractSize());
            }

            if (json.has("tickSize") && !json.get("tickSize").isJsonNull()) {
                symbolInfo.setTickSize(json.get("tickSize").getAsDouble());
            }

            if (json.has("tickValue") && !json.get("tickValue").isJsonNull()) {
                symbolInfo.setTickValue(json.get("tickValue").getAsDouble());
            }

            if (json.has("minLot") && !json.get("minLot").isJsonNull()) {
                symbolInfo.setMinLot(json.get("minLot").getAsDouble());
            }

            if (json.has("maxLot") && !json.get("maxLot").isJsonNull()) {
                symbolInfo.setMaxLot(json.get("maxLot").getAsDouble());
            }

            if (json.has("lotStep") && !json.get("lotStep").isJsonNull()) {
                symbolInfo.setLotStep(json.get("lotStep").getAsDouble());
                System.out.println("   ✅ Lot Step: " + symbolInfo.getLotStep());
            }

            if (json.has("maxLeverage") && !json.get("maxLeverage").isJsonNull()) {
                symbolInfo.setMaxLeverage(json.get("maxLeverage").getAsInt());
            }

            if (json.has("swapLong") && !json.get("swapLong").isJsonNull()) {
                symbolInfo.setSwapLong(json.get("swapLong").getAsDouble());
            }

            if (json.has("swapShort") && !json.get("swapShort").isJsonNull()) {
                symbolInfo.setSwapShort(json.get("swapShort").getAsDouble());
            }

            if (json.has("category") && !json.get("category").isJsonNull()) {
                symbolInfo.setCategory(json.get("category").getAsString());
            }

            if (json.has("baseCurrency") && !json.get("baseCurrency").isJsonNull()) {
                symbolInfo.setBaseCurrency(json.get("baseCurrency").getAsString());
            }

            if (json.has("quoteCurrency") && !json.get("quoteCurrency").isJsonNull()) {
                symbolInfo.setQuoteCurrency(json.get("quoteCurrency").getAsString());
            }

            // ✅ Update cache
            symbolsCache.put(symbol, symbolInfo);

            // ✅ Notify all listeners
            notifySymbolSettingsUpdate(symbol, symbolInfo);

            System.out.println("✅ Symbol settings updated in cache: " + symbol);
            System.out.println("═══════════════════════════════════════════════════════════════");

        } catch (Exception e) {
            System.err.println("❌ Error handling SYMBOL_SETTINGS_UPDATE: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * ✅ Handle price update via WebSocket
     */
    private void handlePriceUpdate(String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            String symbol = getString(json, "symbol");
            // Missing or unparsable prices default to 0 and are forwarded as 0.
            double bid = getDouble(json, "bid", 0);
            double ask = getDouble(json, "ask", 0);

            // Messages without a symbol are dropped before the counter moves, so they never affect
            // the logging cadence.
            if (symbol == null || symbol.isEmpty()) return;

            // The first counted update is logged in detail, then one summary line at 100, 200, 300
            // and so on.
            priceUpdateCount++;

            // Log first update in detail, then a count every 100 updates
            if (priceUpdateCount == 1) {
                System.out.println("═══════════════════════════════════════════════════════════════");
                System.out.println("🎯 FIRST PRICE UPDATE VIA WEBSOCKET");
                System.out.println("   Symbol: " + symbol);
                System.out.println("   Bid: " + bid);
                System.out.println("   Ask: " + ask);
                System.out.println("═══════════════════════════════════════════════════════════════");
            } else if (priceUpdateCount % 100 == 0) {
                System.out.println("📊 WebSocket Price Updates: " + priceUpdateCount);
            }

            // When no controller instance exists the price is dropped, though it has already been
            // counted.
            MarketWatchAreaController controller = MarketWatchAreaController.getInstance();
            if (controller != null) {

                // The controller call is queued onto the JavaFX thread; symbol, bid and ask are
                // captured as effectively final locals.
                javafx.application.Platform.runLater(() -> {
                    controller.updatePriceFromIntegration(symbol, bid, ask, 0);
                });
            }

        } catch (Exception e) {
            System.err.println("❌ Error handling price update: " + e.getMessage());
        }
    }

    /**
     * ✅ Handle SYMBOLS_DATA_RESPONSE
     */
    private void handleSymbolsDataResponse(String message) {
        try {
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📥 Received Symbols Data from Broker Admin");
            System.out.println("═══════════════════════════════════════════════════════════════");

            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            // A response without folders returns before anything is cleared, so the previously
            // loaded catalogue survives.
            if (!json.has("folders")) {
                System.err.println("❌ No 'folders' field in response");
                return;
            }

            // Parse folders
            List<FolderInfo> parsedFolders = new ArrayList<>();
            for (JsonElement folderElem : json.getAsJsonArray("folders")) {
                parsedFolders.add(parseFolder(folderElem.getAsJsonObject()));
            }

            // Clear existing data
            symbolsCache.clear();
            // Folder and symbol caches are rebuilt from scratch, but hiddenSymbols is
            // intentionally left alone.
            foldersCache.clear();
            foldersOrdered.clear();

            for (FolderInfo folderInfo : parsedFolders) {
                // Folders whose id is missing or unparsable are dropped together with all their
                // symbols.
                if (folderInfo.getId() != null) {
                    foldersCache.put(folderInfo.getId(), folderInfo);
                    foldersOrdered.add(folderInfo);

                    // Cache symbols in folder
                    for (SymbolInfo symbolInfo : folderInfo.getSymbols()) {
                        // A symbol listed in several folders keeps the entry from the last such
                        // folder in response order.
                        symbolsCache.put(symbolInfo.getSymbol(), symbolInfo);
                    }
                }
            }

            // Sort by display order
            foldersOrdered.sort(Comparator.comparingInt(FolderInfo::getDisplayOrder));

            // Set only after every cache is filled, just before listeners are notified.
            dataLoaded = true;

            System.out.println("✅ Data loaded successfully:");
            System.out.println("   📁 Folders: " + foldersCache.size());
            System.out.println("   📊 Symbols: " + symbolsCache.size());

            for (FolderInfo folder : foldersOrdered) {
                System.out.println("   • " + folder.getFolderName() + " (" + folder.getSymbolCount() + " symbols)");
            }

            System.out.println("═══════════════════════════════════════════════════════════════");

            // Notify listeners
            notifyDataLoaded();

        } catch (Exception e) {
            System.err.println("❌ Error parsing symbols data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ PARSING HELPERS
    // ═══════════════════════════════════════════════════════════════════════════

    private FolderInfo parseFolder(JsonObject json) {
        FolderInfo folder = new FolderInfo();

        folder.setId(getLong(json, "id"));
        folder.setFolderName(getString(json, "folderName"));
        folder.setFolderCode(getString(json, "folderCode"));
        folder.setDescription(getString(json, "description"));
        folder.setIcon(getString(json, "icon"));
        folder.setColor(getString(json, "color"));
        folder.setDisplayOrder(getInt(json, "displayOrder"));
        // Visibility defaults to true and system-folder status to false when the keys are absent
        // or unreadable.
        folder.setVisible(getBoolean(json, "isVisible", true));
        folder.setSystemFolder(getBoolean(json, "isSystemFolder", false));

        List<SymbolInfo> symbols = new ArrayList<>();
        // A missing or non-array symbols field yields an empty symbol list rather than an error.
        if (json.has("symbols") && json.get("symbols").isJsonArray()) {
            for (JsonElement symElem : json.getAsJsonArray("symbols")) {
                // A non-object element makes getAsJsonObject throw, aborting the whole response.
                SymbolInfo symbol = parseSymbol(symElem.getAsJsonObject());
                // Copies the folder's id and name onto each symbol so a SymbolInfo alone can
                // identify its folder.
                symbol.setFolderId(folder.getId());
                symbol.setFolderName(folder.getFolderName());
                symbols.add(symbol);
            }
        }
        folder.setSymbols(symbols);

        return folder;
    }

    private SymbolInfo parseSymbol(JsonObject json) {
        SymbolInfo symbol = new SymbolInfo();

        symbol.setId(getLong(json, "id"));
        symbol.setSymbol(getString(json, "symbol"));
        symbol.setName(getString(json, "name"));
        symbol.setDescription(getString(json, "description"));
        symbol.setCategory(getString(json, "category"));
        symbol.setSubCategory(getString(json, "subCategory"));
        // Absent or unconvertible numbers fall back to fixed defaults, e.g. digits 5, contractSize
        // 100000, minLot 0.01, maxLeverage 500.
        symbol.setDigits(getInt(json, "digits", 5));
        symbol.setContractSize(getDouble(json, "contractSize", 100000));
        symbol.setTickSize(getDouble(json, "tickSize", 0.00001));
        symbol.setTickValue(getDouble(json, "tickValue", 0));
        symbol.setMinLot(getDouble(json, "minLot", 0.01));
        symbol.setMaxLot(getDouble(json, "maxLot", 100));
        symbol.setLotStep(getDouble(json, "lotStep", 0.01));
        symbol.setMaxLeverage(getInt(json, "maxLeverage", 500));
        symbol.setSpread(getDouble(json, "spread", 0));
        symbol.setCommission(getDouble(json, "commission", 0));
        symbol.setSwapLong(getDouble(json, "swapLong", 0));
        symbol.setSwapShort(getDouble(json, "swapShort", 0));
        symbol.setBaseCurrency(getString(json, "baseCurrency"));
        symbol.setQuoteCurrency(getString(json, "quoteCurrency"));
        symbol.setDisplayOrder(getInt(json, "displayOrder"));
        symbol.setIconUrl(getString(json, "iconUrl"));
        symbol.setColor(getString(json, "color"));
        symbol.setActive(getBoolean(json, "isActive", true));
        symbol.setVisible(getBoolean(json, "isVisible", true));

        return symbol;
    }

    /**
     * One folder snapshot is taken and shared by every listener, so all see the same list even if
     * another response arrives first.
     */
    private void notifyDataLoaded() {
        List<FolderInfo> folders = getAllFolders();
        for (Consumer<List<FolderInfo>> listener : dataLoadedListeners) {
            try {
                // The catch only covers runLater itself failing, such as when the JavaFX toolkit
                // is not started; a listener's own exception happens later on the FX thread and is
                // not caught here.
                Platform.runLater(() -> listener.accept(folders));
            } catch (Exception e) {
                System.err.println("❌ Error notifying listener: " + e.getMessage());
            }
        }
    }

    private void notifyVisibilityChange(String symbol) {
        for (Consumer<String> listener : symbolVisibilityListeners) {
            try {
                // Each listener runs in its own queued task, in registration order.
                Platform.runLater(() -> listener.accept(symbol));
            } catch (Exception e) {
                System.err.println("❌ Error notifying listener: " + e.getMessage());
            }
        }
    }
    private void notifySymbolSettingsUpdate(String symbol, SymbolInfo info) {
        for (BiConsumer<String, SymbolInfo> listener : symbolSettingsListeners) {
            try {
                // Listeners receive the live cached object, not a copy, so changes they make show
                // up in the cache.
                Platform.runLater(() -> listener.accept(symbol, info));
            } catch (Exception e) {
                System.err.println("❌ Error notifying symbol settings listener: " + e.getMessage());
            }
        }
    }
    // ✅ Helper methods for JSON parsing
    private String getString(JsonObject json, String key) {
        // Unlike the other helpers this has no catch, so a value Gson cannot render as a string,
        // such as a JSON object, throws to the caller.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /**
     * Missing keys give 0, which is what folder and symbol displayOrder rely on.
     */
    private int getInt(JsonObject json, String key) { return getInt(json, key, 0); }
    private int getInt(JsonObject json, String key, int def) {
        // Gson converts numeric strings, so "digits":"3" gives 3, while "digits":"x" throws
        // NumberFormatException and returns def.
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : def; }
        catch (Exception e) { return def; }
    }
    private Long getLong(JsonObject json, String key) {
        // Returns null for a missing, null or unconvertible value, which makes parseFolder's
        // folder get skipped in the response handler.
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : null; }
        catch (Exception e) { return null; }
    }
    private double getDouble(JsonObject json, String key, double def) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : def; }
        catch (Exception e) { return def; }
    }
    private boolean getBoolean(JsonObject json, String key, boolean def) {
        // Gson parses string values with Boolean.parseBoolean, so "true" gives true but any other
        // string gives false, not def.
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : def; }
        catch (Exception e) { return def; }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ✅ CLEANUP
    // ═══════════════════════════════════════════════════════════════════════════

    public void clearData() {
        // Resets every cache, the hidden set and the counter, but notifies no listener and leaves
        // currentBrokerId as it was.
        symbolsCache.clear();
        foldersCache.clear();
        foldersOrdered.clear();
        hiddenSymbols.clear();
        dataLoaded = false;
        priceUpdateCount = 0;
        System.out.println("🗑️ Symbol data cleared");
    }
    public long getPriceUpdateCount() {
        return priceUpdateCount;
    }
}
