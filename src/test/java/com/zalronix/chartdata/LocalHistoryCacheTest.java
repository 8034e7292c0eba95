/*
 * Checks that LocalHistoryCache keeps candles on disk between runs. Each run is modelled as a
 * separate instance built through the cache's declared no-arg constructor. Each test first points
 * user.home at a new temporary directory, so files from other tests cannot change the counts
 * asserted. What one instance writes is read by a fresh instance, so the assertions see stored
 * data rather than memory. The cases are a plain save and load, a live upsert followed by flushAll
 * that must merge with the stored candles, and a cut-short file.
 */
package com.zalronix.chartdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Chart history kept on disk between runs (HistorySyncService's local cache). */
class LocalHistoryCacheTest {

    @Test
    void savedHistoryIsReadBackByTheNextRun() throws Exception {
        // Set before any cache is constructed, so every instance in this test shares one empty
        // home.
        System.setProperty("user.home", Files.createTempDirectory("lhc-home").toString());
        Constructor<LocalHistoryCache> ctor = LocalHistoryCache.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        // Two M1 candles exactly 60_000 ms apart (one minute). The volumes are 12 and 7.
        List<LocalHistoryCache.Candle> candles = List.of(
                new LocalHistoryCache.Candle(1_700_000_000_000L, 1.1000, 1.1010, 1.0990, 1.1005, 12),
                new LocalHistoryCache.Candle(1_700_000_060_000L, 1.1005, 1.1020, 1.1001, 1.1018, 7));

        ctor.newInstance().saveCandles("EURUSD", "M1", candles);
        List<LocalHistoryCache.Candle> read = ctor.newInstance().loadCandles("EURUSD", "M1");   // a fresh cache: from disk

        assertEquals(2, read.size());
        // Index 1 is still the later candle, so the order is kept as saved.
        assertEquals(1_700_000_060_000L, read.get(1).getTime());
        assertEquals(1.1000, read.get(0).getOpen(), 1e-12);
        assertEquals(1.1018, read.get(1).getClose(), 1e-12);
        assertEquals(7, read.get(1).getVolume());
    }

    @Test
    void aLiveCandleBeforeTheHistoryIsReadKeepsTheStoredCandles() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("lhc-home").toString());
        Constructor<LocalHistoryCache> ctor = LocalHistoryCache.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        ctor.newInstance().saveCandles("EURUSD", "M1", List.of(
                new LocalHistoryCache.Candle(1_700_000_000_000L, 1.1000, 1.1010, 1.0990, 1.1005, 12),
                new LocalHistoryCache.Candle(1_700_000_060_000L, 1.1005, 1.1020, 1.1001, 1.1018, 7)));

        LocalHistoryCache next = ctor.newInstance();   // the next run gets a tick first
        // 1_700_000_120_000 is 120_000 ms after the first stored candle, which is the minute after
        // the last one. Merging it must give 3 candles in time order, with the stored first candle
        // still at index 0.
        next.upsertCandle("EURUSD", "M1", new LocalHistoryCache.Candle(1_700_000_120_000L, 1.1018, 1.1025, 1.1015, 1.1022, 3));
        // Writes the pending upsert to disk, so the next instance can read it.
        next.flushAll();

        List<LocalHistoryCache.Candle> read = ctor.newInstance().loadCandles("EURUSD", "M1");
        assertEquals(3, read.size());
        assertEquals(1_700_000_000_000L, read.get(0).getTime());
        assertEquals(1.1022, read.get(2).getClose(), 1e-12);
    }

    @Test
    void aTruncatedCacheFileLoadsAsNoHistory() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("lhc-home").toString());
        Constructor<LocalHistoryCache> ctor = LocalHistoryCache.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        LocalHistoryCache cache = ctor.newInstance();
        // Puts a ten-byte file named for EURUSD and M1 under the cache's base path. loadCandles
        // must answer with an empty list rather than throw.
        Files.write(cache.getBasePath().resolve("EURUSD_M1.bin"), new byte[] {'B', 'S', 'H', 'C', 1, 0, 0, 0, 'E', 'U'});

        assertEquals(List.of(), cache.loadCandles("EURUSD", "M1"));
    }
}
