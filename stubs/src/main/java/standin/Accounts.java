// STAND-IN for the broker's server (not part of the product): trade accounts with password
// checks, positions and pending orders at the current quotes, closes, account figures, history
// and a mailbox per account.
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Accounts {

    static class Position {
        String ticket, symbol, type, comment;
        double volume, openPrice, sl, tp, closePrice, profit;
        LocalDateTime openTime, closeTime;
    }

    static class Mail {
        long id;
        String sender, subject, content;
        boolean read;
        LocalDateTime createdAt;
    }

    static class Account {
        String number, password, investorPassword, name, email, mode, currency;
        int leverage;
        double balance, credit, deposits;
        LocalDateTime created;
        final List<Position> open = new ArrayList<>();
        final List<Position> pending = new ArrayList<>();
        final List<Position> closed = new ArrayList<>();
        final List<Mail> mailbox = new ArrayList<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Market market;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000 % 1_000_000 * 10);

    Accounts(Market market) {
        this.market = market;
    }

    private long nextId() {
        return ids.incrementAndGet();
    }

    /** A new account with a generated number and passwords, its deposit and a welcome message. */
    synchronized Account create(String name, String email, String mode, String currency, int leverage, double deposit) {
        Account a = new Account();
        a.number = String.valueOf(100000 + nextId() % 900000);
        while (accounts.containsKey(a.number)) a.number = String.valueOf(100000 + nextId() % 900000);
        a.password = password();
        a.investorPassword = password();
        a.name = name;
        a.email = email;
        a.mode = mode;
        a.currency = market.symbols.containsKey(currency + "USD") || market.symbols.containsKey("USD" + currency)
                ? currency : "USD";
        a.leverage = leverage > 0 ? leverage : 100;
        a.balance = deposit;
        a.deposits = deposit;
        a.created = now();
        accounts.put(a.number, a);
        mail(a, "Welcome", "Your " + mode.toLowerCase() + " account " + a.number + " is open: balance "
                + String.format("%.2f", deposit) + " " + a.currency + ", leverage 1:" + a.leverage + ".");
        return a;
    }

    private String password() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        long n = nextId() * 7919 + System.nanoTime();
        for (int i = 0; i < 10; i++) {
            sb.append(chars.charAt((int) Math.floorMod(n, chars.length())));
            n = n * 6364136223846793005L + 1442695040888963407L;
        }
        return sb.toString();
    }

    LocalDateTime now() {
        return LocalDateTime.now(market.zone).withNano(0);
    }

    Mail mail(Account a, String subject, String content) {
        Mail m = new Mail();
        m.id = nextId();
        m.sender = "Broker";
        m.subject = subject;
        m.content = content;
        m.createdAt = now();
        a.mailbox.add(0, m);
        return m;
    }

    // ==================== FIGURES ====================

    /** Profit in the account currency at the closing side of the current quote. */
    double profit(Account a, Position p) {
        Market.Sym s = market.get(p.symbol);
        boolean buy = p.type.equals("BUY");
        double price = buy ? s.bid : s.ask;
        double inQuote = (buy ? price - p.openPrice : p.openPrice - price) * p.volume * s.contractSize;
        return round2(market.convert(inQuote, s.quote, a.currency));
    }

    double margin(Account a, Position p) {
        Market.Sym s = market.get(p.symbol);
        return market.convert(p.volume * s.contractSize * p.openPrice / a.leverage, s.quote, a.currency);
    }

    synchronized Map<String, Object> figures(Account a) {
        double profit = 0, margin = 0;
        for (Position p : a.open) {
            profit += profit(a, p);
            margin += margin(a, p);
        }
        double equity = a.balance + a.credit + profit;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("balance", round2(a.balance));
        m.put("credit", round2(a.credit));
        m.put("profit", round2(profit));
        m.put("equity", round2(equity));
        m.put("margin", round2(margin));
        m.put("freeMargin", round2(equity - margin));
        m.put("marginLevel", margin > 0 ? round2(equity / margin * 100) : 0.0);
        m.put("leverage", "1:" + a.leverage);
        m.put("currency", a.currency);
        return m;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    Map<String, Object> row(Account a, Position p, boolean closed) {
        Market.Sym s = market.get(p.symbol);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ticket", p.ticket);
        m.put("symbol", p.symbol);
        m.put("type", p.type);
        m.put("volume", p.volume);
        m.put("openPrice", p.openPrice);
        m.put("currentPrice", closed ? p.closePrice : p.type.startsWith("B") || p.type.startsWith("b") ? s.bid : s.ask);
        m.put("sl", p.sl);
        m.put("tp", p.tp);
        m.put("profit", closed ? p.profit : p.type.equals("BUY") || p.type.equals("SELL") ? profit(a, p) : 0.0);
        m.put("swap", 0.0);
        m.put("commission", 0.0);
        m.put("comment", p.comment == null ? "" : p.comment);
        m.put("openTime", p.openTime.toString());
        if (closed) {
            m.put("closePrice", p.closePrice);
            m.put("closeTime", p.closeTime.toString());
        }
        return m;
    }

    synchronized Map<String, Object> snapshot(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "ACCOUNT_DATA");
        m.put("accountNumber", a.number);
        m.put("name", a.name);
        m.put("account", figures(a));
        List<Object> open = new ArrayList<>(), pending = new ArrayList<>(), closed = new ArrayList<>();
        for (Position p : a.open) open.add(row(a, p, false));
        for (Position p : a.pending) pending.add(row(a, p, false));
        for (Position p : a.closed) closed.add(row(a, p, true));
        m.put("openTrades", open);
        m.put("pendingOrders", pending);
        m.put("closedTrades", closed);
        return m;
    }

    /** Closed trades and summary of a period. */
    synchronized Map<String, Object> history(Account a, LocalDateTime from, LocalDateTime to) {
        List<Object> rows = new ArrayList<>();
        double profit = 0;
        for (Position p : a.closed) {
            if (p.closeTime.isBefore(from) || p.closeTime.isAfter(to)) continue;
            rows.add(row(a, p, true));
            profit += p.profit;
        }
        boolean depositInRange = !a.created.isBefore(from) && !a.created.isAfter(to);
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("profit", round2(profit));
        summary.put("swap", 0.0);
        summary.put("tax", 0.0);
        summary.put("deposit", depositInRange ? a.deposits : 0.0);
        summary.put("withdrawal", 0.0);
        summary.put("credit", a.credit);
        summary.put("balance", round2(a.balance));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("historySummary", summary);
        m.put("closedTrades", rows);
        return m;
    }

    // ==================== TRADING ====================

    /** "Buy Limit", "BUY_LIMIT", "BuyLimit" ... -> "Buy Limit"; market orders -> "BUY"/"SELL". */
    static String orderType(String side, String orderType) {
        String t = orderType == null ? "" : orderType.toLowerCase().replaceAll("[^a-z]", "");
        String s = side == null ? "" : side.toUpperCase();
        for (String kind : new String[]{"limit", "stop"}) {
            if (t.endsWith(kind) && !t.equals(kind)) {
                boolean sell = t.startsWith("sell") || (!t.startsWith("buy") && s.equals("SELL"));
                return (sell ? "Sell " : "Buy ") + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            }
        }
        return s.equals("SELL") ? "SELL" : "BUY";
    }

    /** Opens a position at the current quote, or places a pending order; returns the ticket or an error. */
    synchronized String execute(Account a, String symbol, String side, String orderTypeText, double volume,
                                double price, double sl, double tp, String comment) {
        Market.Sym s = market.get(symbol);
        if (s == null) throw new IllegalArgumentException("Unknown symbol " + symbol);
        if (volume < 0.01 || volume > 100 || Math.abs(Math.round(volume * 100) - volume * 100) > 1e-6) {
            throw new IllegalArgumentException("Invalid volume " + volume);
        }
        Position p = new Position();
        p.ticket = String.valueOf(nextId());
        p.symbol = symbol;
        p.type = orderType(side, orderTypeText);
        p.volume = volume;
        p.sl = sl;
        p.tp = tp;
        p.comment = comment;
        p.openTime = now();
        if (p.type.equals("BUY") || p.type.equals("SELL")) {
            p.openPrice = p.type.equals("BUY") ? s.ask : s.bid;
            checkStops(p, p.type.equals("BUY") ? s.bid : s.ask);
            Map<String, Object> f = figures(a);
            if (margin(a, p) > (double) f.get("freeMargin")) throw new IllegalArgumentException("Not enough money");
            a.open.add(p);
        } else {
            boolean ok = switch (p.type) {
                case "Buy Limit" -> price < s.ask;
                case "Buy Stop" -> price > s.ask;
                case "Sell Limit" -> price > s.bid;
                default -> price < s.bid;
            };
            if (price <= 0 || !ok) throw new IllegalArgumentException("Invalid price " + price + " for " + p.type);
            p.openPrice = s.round(price);
            a.pending.add(p);
        }
        return p.ticket;
    }

    /** Stop loss below and take profit above the price for a buy; the other way round for a sell. */
    private static void checkStops(Position p, double price) {
        boolean buy = p.type.startsWith("B") || p.type.startsWith("b");
        if (p.sl > 0 && (buy ? p.sl >= price : p.sl <= price)) throw new IllegalArgumentException("Invalid stop loss " + p.sl);
        if (p.tp > 0 && (buy ? p.tp <= price : p.tp >= price)) throw new IllegalArgumentException("Invalid take profit " + p.tp);
    }

    private static Position find(List<Position> list, String ticket) {
        for (Position p : list) if (p.ticket.equals(ticket)) return p;
        return null;
    }

    /** Closes a position fully (volume <= 0 or >= its volume) or partly at the current quote. */
    synchronized Position close(Account a, String ticket, double volume) {
        Position p = find(a.open, ticket);
        if (p == null) throw new IllegalArgumentException("Position " + ticket + " not found");
        Market.Sym s = market.get(p.symbol);
        Position done = p;
        if (volume > 0 && volume < p.volume - 1e-9) {
            done = new Position();
            done.ticket = p.ticket;
            done.symbol = p.symbol;
            done.type = p.type;
            done.comment = "partial close";
            done.openPrice = p.openPrice;
            done.openTime = p.openTime;
            done.sl = p.sl;
            done.tp = p.tp;
            done.volume = volume;
            p.volume = Math.round((p.volume - volume) * 100) / 100.0;
        } else {
            a.open.remove(p);
        }
        done.closePrice = done.type.equals("BUY") ? s.bid : s.ask;
        done.profit = profit(a, done);
        done.closeTime = now();
        a.balance = round2(a.balance + done.profit);
        a.closed.add(0, done);
        return done;
    }

    /** New stops, NaN leaving one unchanged (and, for a pending order, a new price when given). */
    synchronized void modify(Account a, String ticket, double sl, double tp, double price) {
        Position p = find(a.open, ticket);
        boolean pending = p == null;
        if (pending) p = find(a.pending, ticket);
        if (p == null) throw new IllegalArgumentException("Order " + ticket + " not found");
        if (Double.isNaN(sl)) sl = p.sl;
        if (Double.isNaN(tp)) tp = p.tp;
        Market.Sym s = market.get(p.symbol);
        Position test = new Position();
        test.type = p.type;
        test.sl = sl;
        test.tp = tp;
        double newPrice = pending && price > 0 ? price : p.openPrice;
        boolean buy = p.type.startsWith("B");
        checkStops(test, pending ? newPrice : buy ? s.bid : s.ask);
        p.sl = sl;
        p.tp = tp;
        p.openPrice = newPrice;
    }

    synchronized void deletePending(Account a, String ticket) {
        Position p = find(a.pending, ticket);
        if (p == null) throw new IllegalArgumentException("Pending order " + ticket + " not found");
        a.pending.remove(p);
    }

    /** After a tick: pending orders whose price was crossed open; stops that were hit close. */
    synchronized boolean onTick(Account a) {
        boolean changed = false;
        for (Position p : new ArrayList<>(a.pending)) {
            Market.Sym s = market.get(p.symbol);
            boolean fill = switch (p.type) {
                case "Buy Limit" -> s.ask <= p.openPrice;
                case "Buy Stop" -> s.ask >= p.openPrice;
                case "Sell Limit" -> s.bid >= p.openPrice;
                default -> s.bid <= p.openPrice;
            };
            if (!fill) continue;
            a.pending.remove(p);
            p.type = p.type.startsWith("Buy") ? "BUY" : "SELL";
            p.openPrice = p.type.equals("BUY") ? s.ask : s.bid;
            p.openTime = now();
            a.open.add(p);
            changed = true;
        }
        for (Position p : new ArrayList<>(a.open)) {
            Market.Sym s = market.get(p.symbol);
            boolean buy = p.type.equals("BUY");
            double price = buy ? s.bid : s.ask;
            boolean hit = p.sl > 0 && (buy ? price <= p.sl : price >= p.sl) || p.tp > 0 && (buy ? price >= p.tp : price <= p.tp);
            if (hit) {
                close(a, p.ticket, 0);
                changed = true;
            }
        }
        return changed;
    }
}
