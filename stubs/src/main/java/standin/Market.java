// STAND-IN for the broker's server (not part of the product): symbols with contract data, quotes
// that move by a seeded random walk, and candle history built from those quotes.
package standin;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Builds about thirty days of one-minute bars for each symbol at construction, walking each price
 * with four seeded log-normal steps per bar, then leaves the bid and ask at the last price. Each
 * tick() moves every quote by one smaller step and either folds the new bid into the current
 * minute's bar or opens a new bar, trimming the oldest bar once the list passes the window plus
 * one day. candles() groups the minute bars into timeframe buckets, with weeks starting on Monday
 * and months on the first day. convert() routes an amount through USD using whichever of the
 * XXXUSD or USDXXX pairs exists, and leaves the amount unchanged when neither does.
 */
public class Market {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final int HISTORY_MINUTES = 30 * 24 * 60;

    /** A tradable symbol, its contract data and its quote. */
    public static class Sym {
        final String name, description, category, base, quote;
        final int digits;
        final double contractSize, spreadPoints, volatility;
        double bid, ask, dayHigh, dayLow;
        /** One-minute bars {epochSecond, open, high, low, close, ticks}, oldest first. */
        final List<double[]> bars = new ArrayList<>();

        Sym(String name, String description, String category, String base, String quote, int digits,
            double contractSize, double spreadPoints, double volatility) {
            this.name = name;
            this.description = description;
            this.category = category;
            this.base = base;
            this.quote = quote;
            this.digits = digits;
            this.contractSize = contractSize;
            this.spreadPoints = spreadPoints;
            this.volatility = volatility;
        }

        double point() { return Math.pow(10, -digits); }
        double round(double v) { return Math.round(v * Math.pow(10, digits)) / Math.pow(10, digits); }
        double mid() { return (bid + ask) / 2; }
    }

    final Map<String, Sym> symbols = new LinkedHashMap<>();
    final ZoneId zone;
    private final Random random;

    /** Start prices are the only fixed data; everything after them comes from the seed. */
    public Market(long seed, ZoneId zone) {
        this.zone = zone;
        this.random = new Random(seed);
        add(new Sym("EURUSD", "Euro vs US Dollar", "FOREX", "EUR", "USD", 5, 100000, 12, 0.00012), 1.08500);
        add(new Sym("GBPUSD", "Pound Sterling vs US Dollar", "FOREX", "GBP", "USD", 5, 100000, 15, 0.00015), 1.27000);
        add(new Sym("USDJPY", "US Dollar vs Japanese Yen", "FOREX", "USD", "JPY", 3, 100000, 14, 0.00013), 150.000);
        add(new Sym("XAUUSD", "Gold vs US Dollar", "METALS", "XAU", "USD", 2, 100, 30, 0.00020), 2300.00);
        add(new Sym("BTCUSD", "Bitcoin vs US Dollar", "CRYPTO", "BTC", "USD", 2, 1, 2000, 0.00060), 60000.00);
        add(new Sym("US30", "Dow Jones 30", "INDICES", "USD", "USD", 1, 1, 20, 0.00015), 39000.0);
        add(new Sym("USDCHF", "US Dollar vs Swiss Franc", "FOREX", "USD", "CHF", 5, 100000, 15, 0.00012), 0.90500);
        add(new Sym("XAGUSD", "Silver vs US Dollar", "METALS", "XAG", "USD", 3, 5000, 30, 0.00025), 27.000);
    }

    /** Walks the price back from the start price over the history window, then forward to now. */
    private void add(Sym s, double start) {
        long now = LocalDateTime.now(zone).toEpochSecond(ZoneOffset.UTC) / 60 * 60;
        double price = start;
        for (long t = now - HISTORY_MINUTES * 60L; t <= now; t += 60) {
            double open = price, high = price, low = price;
            for (int i = 0; i < 4; i++) {
                price = step(s, price, 1);
                high = Math.max(high, price);
                low = Math.min(low, price);
            }
            s.bars.add(new double[]{t, s.round(open), s.round(high), s.round(low), s.round(price), 4});
        }
        symbols.put(s.name, s);
        setQuote(s, price);
        s.dayHigh = s.dayLow = s.bid;
    }

    private double step(Sym s, double price, double scale) {
        return price * Math.exp(s.volatility * scale * random.nextGaussian());
    }

    private void setQuote(Sym s, double mid) {
        double p = s.point();
        s.bid = s.round(mid - s.spreadPoints * p / 2);
        s.ask = s.round(s.bid + s.spreadPoints * p);
    }

    /** One tick for every symbol (of ticksPerMinute): a new quote, added to the current one-minute bar. */
    public synchronized void tick(int ticksPerMinute) {
        long minute = LocalDateTime.now(zone).toEpochSecond(ZoneOffset.UTC) / 60 * 60;
        for (Sym s : symbols.values()) {
            setQuote(s, step(s, s.mid(), Math.sqrt(4.0 / ticksPerMinute)));
            double[] last = s.bars.get(s.bars.size() - 1);
            if (last[0] < minute) {
                s.bars.add(new double[]{minute, s.bid, s.bid, s.bid, s.bid, 1});
                if (s.bars.size() > HISTORY_MINUTES + 1440) s.bars.remove(0);
            } else {
                last[2] = Math.max(last[2], s.bid);
                last[3] = Math.min(last[3], s.bid);
                last[4] = s.bid;
                last[5]++;
            }
            s.dayHigh = Math.max(s.dayHigh, s.bid);
            s.dayLow = Math.min(s.dayLow, s.bid);
        }
    }

    Sym get(String symbol) {
        return symbol == null ? null : symbols.get(symbol);
    }

    /** Converts an amount in one currency to another at the current mid prices. */
    synchronized double convert(double amount, String from, String to) {
        if (from.equals(to)) return amount;
        double usd = amount;
        if (!from.equals("USD")) {
            Sym direct = symbols.get(from + "USD"), inverse = symbols.get("USD" + from);
            usd = direct != null ? amount * direct.mid() : inverse != null ? amount / inverse.mid() : amount;
        }
        if (to.equals("USD")) return usd;
        Sym direct = symbols.get(to + "USD"), inverse = symbols.get("USD" + to);
        return direct != null ? usd / direct.mid() : inverse != null ? usd * inverse.mid() : usd;
    }

    /** Minutes of a timeframe code (M1 ... MN1). */
    static int minutes(String timeframe) {
        switch (timeframe == null ? "" : timeframe.toUpperCase()) {
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            case "W1": return 10080;
            case "MN": case "MN1": return 43200;
            default: return 1;
        }
    }

    private static long bucket(long epoch, int minutes) {
        if (minutes <= 1440) return epoch / (minutes * 60L) * minutes * 60L;
        LocalDateTime t = LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC).toLocalDate().atStartOfDay();
        t = minutes == 10080 ? t.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) : t.withDayOfMonth(1);
        return t.toEpochSecond(ZoneOffset.UTC);
    }

    /** Candles of a timeframe in time order, aggregated from the one-minute bars, within [from, to]. */
    synchronized List<double[]> candles(String symbol, String timeframe, long from, long to) {
        List<double[]> out = new ArrayList<>();
        Sym s = symbols.get(symbol);
        if (s == null) return out;
        int minutes = minutes(timeframe);
        double[] current = null;
        for (double[] b : s.bars) {
            long start = bucket((long) b[0], minutes);
            if (start < from || start > to) continue;
            if (current == null || current[0] != start) {
                current = new double[]{start, b[1], b[2], b[3], b[4], b[5]};
                out.add(current);
            } else {
                current[2] = Math.max(current[2], b[2]);
                current[3] = Math.min(current[3], b[3]);
                current[4] = b[4];
                current[5] += b[5];
            }
        }
        return out;
    }

    static Map<String, Object> candleJson(double[] c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", LocalDateTime.ofEpochSecond((long) c[0], 0, ZoneOffset.UTC).format(TIME));
        m.put("open", c[1]);
        m.put("high", c[2]);
        m.put("low", c[3]);
        m.put("close", c[4]);
        m.put("tickVolume", (long) c[5]);
        return m;
    }
}
