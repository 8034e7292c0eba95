/*
 * Keeps OHLC history for each symbol/timeframe pair in a little-endian binary file and mirrors it
 * in an in-memory map keyed by the uppercased pair. loadCandles reads a file once and serves later
 * calls from memory, saveCandles rewrites the whole file and refreshes the memory copy, and
 * appendCandles merges new candles by time before saving. upsertCandle changes only the in-memory
 * list; those changes reach disk when saveCandles or flushAll writes that key. Each file is a
 * fixed 68-byte header followed by one 44-byte record per candle.
 */
package com.zalronix.chartdata;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalHistoryCache
 * Stores all OHLC history locally in efficient binary format
 * 
 * File structure:
 * - EURUSD_H1.bin
 * - EURUSD_M15.bin
 */
public class LocalHistoryCache {
    
    // ========== CONSTANTS ==========
    private static final byte[] MAGIC = {'B', 'S', 'H', 'C'};
    /**
     * readFile rejects any file whose stored version differs from this value.
     */
    private static final int VERSION = 1;
    /**
     * Header bytes: 4 magic + 4 version + 32 symbol + 4 timeframe + 4 digits + 4 count + 8 first
     * time + 8 last time = 68; the first record starts at offset 68.
     */
    private static final int HEADER_SIZE = 68;
    /**
     * 8 (time) + 4×8 (prices) + 4 (volume) = 44 bytes.
     */
    private static final int RECORD_SIZE = 44; // long + 4*double + int
    
    // ========== SINGLETON ==========
    private static LocalHistoryCache instance;
    
    /**
     * Chosen once per OS at construction; every file path is resolved against it.
     */
    private final Path cacheDir;
    /**
     * Callers receive copies of these lists, but upsertCandle changes the stored list in place.
     */
    private final Map<String, List<Candle>> memoryCache = new ConcurrentHashMap<>();
    /**
     * Filled by saveCandles with the last candle's time; getLastTime uses it when no memory list
     * exists.
     */
    private final Map<String, Long> lastTimes = new ConcurrentHashMap<>();
    
    // Max candles to store per file
    private static final int MAX_CANDLES = 100000;
    
    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized LocalHistoryCache getInstance() {
        if (instance == null) {
            instance = new LocalHistoryCache();
        }
        return instance;
    }
    
    /**
     * On Windows the directory sits under the APPDATA environment variable. A failure to create it
     * is only logged, and saveCandles tries again before each write.
     */
    private LocalHistoryCache() {
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        
        if (os.contains("win")) {
            cacheDir = Paths.get(System.getenv("APPDATA"), "BSTrader", "history");
        } else if (os.contains("mac")) {
            cacheDir = Paths.get(home, "Library", "Application Support", "BSTrader", "history");
        } else {
            cacheDir = Paths.get(home, ".bstrader", "history");
        }
        
        try {
            Files.createDirectories(cacheDir);
            System.out.println("✅ LocalHistoryCache initialized: " + cacheDir);
        } catch (IOException e) {
            System.err.println("❌ Failed to create history directory: " + e.getMessage());
        }
    }
    
    // ========== PUBLIC API ==========
    
    /**
     * Load candles from local file
     */
    public List<Candle> loadCandles(String symbol, String timeframe) {
        String key = cacheKey(symbol, timeframe);
        
        // Check memory cache first
        if (memoryCache.containsKey(key)) {
            System.out.println("📊 Loaded " + symbol + " " + timeframe + " from memory cache");
            // A copy is returned so that callers cannot change the cached list.
            return new ArrayList<>(memoryCache.get(key));
        }
        
        Path file = cachePath(symbol, timeframe);
        // A missing file is not recorded in memory, so the next call checks the disk again.
        if (!Files.exists(file)) {
            System.out.println("📂 No local cache for " + symbol + " " + timeframe);
            return new ArrayList<>();
        }
        
        try {
            List<Candle> candles = readFile(file);
            // Only a successful read is cached; on failure the next call tries the file again.
            memoryCache.put(key, candles);
            System.out.println("✅ Loaded " + candles.size() + " candles from local cache: " + symbol + " " + timeframe);
            return new ArrayList<>(candles);
        } catch (IOException e) {
            System.err.println("❌ Failed to load cache: " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * Save candles to local file (overwrite)
     */
    public void saveCandles(String symbol, String timeframe, List<Candle> candles) {
        // Null or empty input is ignored, so an empty list never overwrites an existing file.
        if (candles == null || candles.isEmpty()) return;
        
        String key = cacheKey(symbol, timeframe);
        Path file = cachePath(symbol, timeframe);
        
        try {
            // Ensure directory exists
            Files.createDirectories(file.getParent());
            
            // Write to file
            writeFile(file, symbol, timeframe, candles);
            
            // Update memory cache
            memoryCache.put(key, new ArrayList<>(candles));
            if (!candles.isEmpty()) {
                lastTimes.put(key, candles.get(candles.size() - 1).getTime());
            }
            
            System.out.println("✅ Saved " + candles.size() + " candles to local cache: " + symbol + " " + timeframe);
        } catch (IOException e) {
            System.err.println("❌ Failed to save cache: " + e.getMessage());
        }
    }
    
    /**
     * Append candles to existing cache
     */
    public void appendCandles(String symbol, String timeframe, List<Candle> newCandles) {
        if (newCandles == null || newCandles.isEmpty()) return;
        
        String key = cacheKey(symbol, timeframe);
        List<Candle> existing = loadCandles(symbol, timeframe);
        
        // Find where to append (avoid duplicates)
        long lastTime = existing.isEmpty() ? 0 : existing.get(existing.size() - 1).getTime();
        List<Candle> toAppend = new ArrayList<>();
        
        // With the stored last time at 1000, new candles at 900, 1000 and 1060 are dropped,
        // replace the last candle, and appended, in that order. New candles are kept in the given
        // order and not sorted.
        for (Candle c : newCandles) {
            if (c.getTime() > lastTime) {
                toAppend.add(c);
            } else if (c.getTime() == lastTime && !existing.isEmpty()) {
                // Update last candle if time matches
                existing.set(existing.size() - 1, c);
            }
        }
        
        existing.addAll(toAppend);
        
        // Trim if too large
        if (existing.size() > MAX_CANDLES) {
            // Keeps only the newest MAX_CANDLES entries, copied into a new list.
            existing = new ArrayList<>(existing.subList(existing.size() - MAX_CANDLES, existing.size()));
        }
        
        // The whole merged list is written out again, not just the new candles.
        saveCandles(symbol, timeframe, existing);
        System.out.println("📈 Appended " + toAppend.size() + " new candles to " + symbol + " " + timeframe);
    }
    
    /**
     * Update or insert a single candle (for live updates)
     */
    public void upsertCandle(String symbol, String timeframe, Candle candle) {
        String key = cacheKey(symbol, timeframe);
        List<Candle> cached = memoryCache.get(key);
        
        if (cached == null) {
            // This loads into memory only when the file exists and reads without error.
            loadCandles(symbol, timeframe);
            cached = memoryCache.get(key);
        }
        
        // With no cached list after reading the file, this candle becomes a one-element list.
        if (cached == null || cached.isEmpty()) {
            List<Candle> newList = new ArrayList<>();
            newList.add(candle);
            memoryCache.put(key, newList);
            return;
        }
        
        Candle last = cached.get(cached.size() - 1);
        // A candle at the same time replaces the last one, a newer one is appended, and an older
        // one is ignored.
        if (candle.getTime() == last.getTime()) {
            cached.set(cached.size() - 1, candle);
        } else if (candle.getTime() > last.getTime()) {
            cached.add(candle);
            if (cached.size() > MAX_CANDLES) {
                // Past the cap, the oldest candle is dropped; nothing is written to disk here.
                cached.remove(0);
            }
        }
    }
    
    /**
     * Get last candle time
     */
    public long getLastTime(String symbol, String timeframe) {
        // Looks up the last time in order: memory list, then the last saved time, then the file,
        // and finally returns 0.
        String key = cacheKey(symbol, timeframe);
        List<Candle> cached = memoryCache.get(key);
        
        if (cached != null && !cached.isEmpty()) {
            return cached.get(cached.size() - 1).getTime();
        }
        
        Long cachedTime = lastTimes.get(key);
        if (cachedTime != null) return cachedTime;
        
        List<Candle> loaded = loadCandles(symbol, timeframe);
        if (!loaded.isEmpty()) {
            return loaded.get(loaded.size() - 1).getTime();
        }
        
        return 0L;
    }
    
    /**
     * Get all candles in memory for a symbol/timeframe
     */
    public List<Candle> getCandles(String symbol, String timeframe) {
        String key = cacheKey(symbol, timeframe);
        List<Candle> cached = memoryCache.get(key);
        return cached != null ? new ArrayList<>(cached) : new ArrayList<>();
    }
    
    /**
     * Check if cache exists for symbol/timeframe
     */
    public boolean hasCache(String symbol, String timeframe) {
        // Checks only the file on disk, not the memory cache.
        return Files.exists(cachePath(symbol, timeframe));
    }
    
    /**
     * Clear cache for specific symbol/timeframe
     */
    public void clearCache(String symbol, String timeframe) {
        // Both in-memory entries are removed before the file, so no later lookup is served from
        // stale memory.
        String key = cacheKey(symbol, timeframe);
        memoryCache.remove(key);
        lastTimes.remove(key);
        
        Path file = cachePath(symbol, timeframe);
        try {
            Files.deleteIfExists(file);
            System.out.println("🗑️ Cleared cache for " + symbol + " " + timeframe);
        } catch (IOException e) {
            System.err.println("❌ Failed to clear cache: " + e.getMessage());
        }
    }
    
    /**
     * Flush all caches to disk
     */
    public void flushAll() {
        System.out.println("💾 Flushing all caches to disk...");
        for (Map.Entry<String, List<Candle>> entry : memoryCache.entrySet()) {
            // Keys are split back on "_"; only keys that split into exactly two parts are saved.
            String[] parts = entry.getKey().split("_");
            if (parts.length == 2) {
                saveCandles(parts[0], parts[1], entry.getValue());
            }
        }
        System.out.println("✅ All caches flushed");
    }
    
    // ========== PRIVATE I/O METHODS ==========
    
    private void writeFile(Path file, String symbol, String timeframe, List<Candle> candles) throws IOException {
        // The whole file is built in one buffer of 68 + 44·n bytes (4468 for 100 candles). Opening
        // the stream replaces any previous contents.
        try (FileOutputStream fos = new FileOutputStream(file.toFile());
             FileChannel channel = fos.getChannel()) {
            
            // Write header
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE + candles.size() * RECORD_SIZE);
            header.order(ByteOrder.LITTLE_ENDIAN);
            
            // Magic
            header.put(MAGIC);
            // Version
            header.putInt(VERSION);
            // Symbol (32 bytes padded)
            byte[] symBytes = new byte[32];
            // Uses the platform default charset and copies at most 31 bytes, so the 32-byte field
            // always ends in a zero byte.
            byte[] actual = symbol.getBytes();
            System.arraycopy(actual, 0, symBytes, 0, Math.min(actual.length, 31));
            header.put(symBytes);
            // Timeframe (4 bytes)
            header.putInt(timeframeMinutes(timeframe));
            // Digits (precision)
            header.putInt(precisionFor(symbol));
            // Candle count
            header.putInt(candles.size());
            // First time (long)
            long firstTime = candles.isEmpty() ? 0 : candles.get(0).getTime();
            header.putLong(firstTime);
            // Last time (long)
            long lastTime = candles.isEmpty() ? 0 : candles.get(candles.size() - 1).getTime();
            header.putLong(lastTime);
            
            // Write candles
            for (Candle c : candles) {
                header.putLong(c.getTime());
                header.putDouble(c.getOpen());
                header.putDouble(c.getHigh());
                header.putDouble(c.getLow());
                header.putDouble(c.getClose());
                // Volume is stored as a 4-byte int to fit the 44-byte record.
                header.putInt((int) c.getVolume());
            }
            
            // Flip limits the buffer to the bytes written, ready for the channel write.
            header.flip();
            channel.write(header);
        }
    }
    
    private List<Candle> readFile(Path file) throws IOException {
        List<Candle> candles = new ArrayList<>();
        
        try (FileInputStream fis = new FileInputStream(file.toFile());
             FileChannel channel = fis.getChannel()) {
            
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
            header.order(ByteOrder.LITTLE_ENDIAN);
            // Reads up to 68 header bytes; a shorter file is rejected.
            channel.read(header);
            header.flip();
            if (header.remaining() < HEADER_SIZE) {
                throw new IOException("Invalid file format - header too short");
            }
            
            // Read header
            byte[] magic = new byte[4];
            header.get(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Invalid file format - bad magic number");
            }
            
            int version = header.getInt();
            if (version != VERSION) {
                throw new IOException("Unsupported file version: " + version);
            }
            
            // Skip symbol, timeframe, digits
            header.position(header.position() + 40);
            int count = header.getInt();
            // The records must fit in the file after the header, and the long multiplication
            // avoids int overflow. A file of 68 + 440 bytes allows a count of up to 10.
            if (count < 0 || (long) count * RECORD_SIZE > channel.size() - HEADER_SIZE) {
                throw new IOException("Invalid file format - bad candle count: " + count);
            }
            
            // Read candles
            ByteBuffer records = ByteBuffer.allocate(count * RECORD_SIZE);
            records.order(ByteOrder.LITTLE_ENDIAN);
            channel.read(records);
            records.flip();
            
            // Fields are read in the same order writeFile puts them.
            for (int i = 0; i < count; i++) {
                long time = records.getLong();
                double open = records.getDouble();
                double high = records.getDouble();
                double low = records.getDouble();
                double close = records.getDouble();
                int volume = records.getInt();
                
                candles.add(new Candle(time, open, high, low, close, volume));
            }
        }
        
        return candles;
    }
    
    /**
     * Uppercasing makes "eurusd" and "EURUSD" share one key and one file.
     */
    private String cacheKey(String symbol, String timeframe) {
        return symbol.toUpperCase() + "_" + timeframe.toUpperCase();
    }
    
    private Path cachePath(String symbol, String timeframe) {
        String filename = symbol.toUpperCase() + "_" + timeframe.toUpperCase() + ".bin";
        return cacheDir.resolve(filename);
    }
    
    /**
     * Adds W1 and MN1 and falls back to 60 for unknown names; the value is only written into the
     * header.
     */
    private int timeframeMinutes(String timeframe) {
        switch (timeframe.toUpperCase()) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            case "W1": return 10080;
            case "MN1": return 43200;
            default: return 60;
        }
    }
    
    /**
     * JPY pairs get 3 digits, XAU/XAG get 2, and all others get 5; this is stored in the header
     * but never read back.
     */
    private int precisionFor(String symbol) {
        if (symbol.contains("JPY")) return 3;
        if (symbol.startsWith("XAU") || symbol.startsWith("XAG")) return 2;
        return 5;
    }
    
    public Path getBasePath() {
        return cacheDir;
    }
    
    // ========== CANDLE DATA CLASS ==========
    
    public static class Candle {
        /**
         * getDateTime treats this value as epoch seconds.
         */
        private final long time;
        private final double open;
        private final double high;
        private final double low;
        private final double close;
        private final long volume;
        
        public Candle(long time, double open, double high, double low, double close, long volume) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
        }
        
        public long getTime() { return time; }
        public double getOpen() { return open; }
        public double getHigh() { return high; }
        public double getLow() { return low; }
        public double getClose() { return close; }
        public long getVolume() { return volume; }
        
        /**
         * Interprets the time as epoch seconds and converts it in UTC.
         */
        public LocalDateTime getDateTime() {
            return LocalDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneOffset.UTC);
        }
        
        @Override
        public String toString() {
            // Prices are shown with five decimals whatever the symbol's precision.
            return String.format("Candle[%s O=%.5f H=%.5f L=%.5f C=%.5f V=%d]",
                getDateTime(), open, high, low, close, volume);
        }
    }
}
