/*
 * Holds a fixed, in-memory set of UI label translations and answers lookups against it. A static
 * initializer fills one inner map per language code: first "en", then "ar", then "tr", "fr", "de",
 * "es", "ru" and "hi". Each inner map is keyed by the exact English label text, and nothing is
 * added after class initialization. translate picks the inner map for a code, or the "en" map when
 * the code has none. It then returns the stored value, or the key itself when the key is absent.
 * isRTL checks a short fixed list of codes and never reads the tables.
 */
package com.zalronix.chartdata;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and the class declares no constructor or instance fields, so an instance
 * would hold no state of its own and every lookup reads the one shared map.
 */
public class Translations {
    
    /**
     * The outer key is a language code such as "tr". The inner key is the English label exactly as
     * a caller passes it, including case, punctuation and spaces. Static initializers run in
     * textual order, and this field comes before the static block, so the map already exists when
     * loadEnglish writes into it. With the block placed above this line, the first put would throw
     * a NullPointerException. The field is private, so only the three loaders write to it, all
     * during class initialization, and only translate reads it.
     */
    private static final Map<String, Map<String, String>> translations = new HashMap<>();

    
    static {
        // English translations
        loadEnglish();
        
        // This runs after loadEnglish, so the "en" entry already exists by the time this call and
        // loadTranslations run.
        populateArabic();
        
        // Adds the "tr", "fr", "de", "es", "ru" and "hi" tables. None of the loaders reads
        // another's table, so their relative order does not change any stored value. The JVM
        // completes class initialization before any thread can run translate, so callers never see
        // a half-filled map, even though HashMap itself is unsynchronized.
        loadTranslations();
    }

    
    /**
     * Builds the "en" table, which is also the fallback for every language code that has no table
     * of its own. Almost every entry maps a label to itself. There are six exceptions: the three
     * space-padded "Mailbox" keys come back trimmed, and the three Fibonacci keys ending in "..."
     * come back without the dots. So translate("it", " Mailbox ") returns "Mailbox", while
     * translate("it", "Grid") returns "Grid", exactly as an absent key would.
     */
    private static void loadEnglish() {
        // The map is filled completely before it is stored under "en" at the end of the method, so
        // it becomes reachable through translate only after every put has run.
        Map<String, String> en = new HashMap<>();
        // Top-level menu names. Because each maps to itself, deleting one would not change an "en"
        // lookup: translate returns the key when the entry is missing.
        en.put("File", "File");
        en.put("View", "View");
        en.put("Insert", "Insert");
        en.put("Charts", "Charts");
        en.put("Tools", "Tools");
        en.put("Window", "Window");
        en.put("Help", "Help");
        // File-menu labels keep their trailing "..." in the value, unlike the three Fibonacci keys
        // further down, whose "..." is dropped.
        en.put("New Chart", "New Chart");
        en.put("Open an Account", "Open an Account");
        en.put("Open Data Folder", "Open Data Folder");
        en.put("Login to Trade Account", "Login to Trade Account");
        en.put("Save As...", "Save As...");
        en.put("Save as Picture...", "Save as Picture...");
        en.put("Print Preview", "Print Preview");
        en.put("Print", "Print");
        en.put("Export History...", "Export History...");
        en.put("Exit", "Exit");
        // Lookup is an exact String match through HashMap, so "languages" or "Languages " would
        // miss this entry and come back unchanged.
        en.put("Languages", "Languages");
        en.put("Toolbars", "Toolbars");
        en.put("Market Watch", "Market Watch");
        en.put("Navigator", "Navigator");
        en.put("Terminal", "Terminal");
        en.put("Strategy Tester", "Strategy Tester");
        en.put("Full Screen", "Full Screen");
        en.put("Data Window", "Data Window");
        // Group headings for the indicator lists that follow; every heading and indicator name in
        // this block is returned as is.
        en.put("Indicators", "Indicators");
        en.put("Objects", "Objects");
        en.put("Trend", "Trend");
        en.put("Oscillators", "Oscillators");
        en.put("Volumes", "Volumes");
        en.put("Bill Williams", "Bill Williams");
        // "Custom" is returned as is here. "tr", "fr" and "de" give it a translated value, while
        // "es", "ru" and "hi" map it to itself.
        en.put("Custom", "Custom");
        // INDICATORS - Trend
        en.put("Average Directional Movement Index", "Average Directional Movement Index");
        // Indicator names are stored in full. Short forms such as "ADX" or "RSI" are separate keys
        // added later, so each spelling needs its own entry in every table that translates it.
        en.put("Bollinger Bands", "Bollinger Bands");
        en.put("Envelopes", "Envelopes");
        en.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        // "Moving Average" is a different key from the plural "Moving Averages" further down. The
        // "tr", "fr" and "de" tables translate only the singular and map the plural to itself.
        en.put("Moving Average", "Moving Average");
        en.put("Parabolic SAR", "Parabolic SAR");
        en.put("Standard Deviation", "Standard Deviation");
        // INDICATORS - Oscillators
        en.put("Average True Range", "Average True Range");
        // Oscillator names. "DeMarker" and "MACD" keep their mixed and upper casing as keys, so
        // only that exact spelling matches.
        en.put("Bears Power", "Bears Power");
        en.put("Bulls Power", "Bulls Power");
        en.put("Commodity Channel Index", "Commodity Channel Index");
        en.put("DeMarker", "DeMarker");
        en.put("Force Index", "Force Index");
        en.put("MACD", "MACD");
        en.put("Momentum", "Momentum");
        en.put("Relative Strength Index", "Relative Strength Index");
        en.put("Stochastic Oscillator", "Stochastic Oscillator");
        en.put("Williams Percent Range", "Williams Percent Range");
        // INDICATORS - Volumes
        en.put("Accumulation/Distribution", "Accumulation/Distribution");
        // "Accumulation/Distribution" contains a slash but is an ordinary map key; nothing in the
        // lookup splits labels on punctuation.
        en.put("Money Flow Index", "Money Flow Index");
        en.put("On Balance Volume", "On Balance Volume");
        // INDICATORS - Bill Williams
        en.put("Accelerator Oscillator", "Accelerator Oscillator");
        en.put("Alligator", "Alligator");
        en.put("Awesome Oscillator", "Awesome Oscillator");
        en.put("Fractals", "Fractals");
        en.put("Gator Oscillator", "Gator Oscillator");
        en.put("Market Facilitation Index", "Market Facilitation Index");
        // OBJECTS
        en.put("Draw Vertical Line", "Draw Vertical Line");
        // Drawing-command labels. They are distinct keys from the shorter "Vertical Line" and
        // "Trend Line" below, so a caller must pass the exact form its menu shows.
        en.put("Draw Horizontal Line", "Draw Horizontal Line");
        en.put("Draw Trend Line", "Draw Trend Line");
        en.put("Draw Rectangle", "Draw Rectangle");
        en.put("Draw Circle", "Draw Circle");
        en.put("Draw Ellipse", "Draw Ellipse");
        en.put("Draw Arrow", "Draw Arrow");
        // "Add Text" differs from the "Text" and "Text Label" keys added later; each string is
        // looked up on its own.
        en.put("Add Text", "Add Text");
        // Chart-type keys are upper case. "Bar" or "Candle" would not match and would come back
        // unchanged. Of all the tables, only "tr" gives these three keys different values.
        en.put("BAR", "BAR");
        en.put("CANDLE", "CANDLE");
        en.put("LINE", "LINE");
        en.put("Crosshair", "Crosshair");
        en.put("Chart Shift", "Chart Shift");
        en.put("Auto Scroll", "Auto Scroll");
        en.put("Grid", "Grid");
        // Timeframe codes map to themselves here. The "tr" table relabels them, and some of its
        // outputs are also keys there, so passing a "tr" result back into translate can change it
        // a second time.
        en.put("M1", "M1");
        en.put("M5", "M5");
        en.put("M15", "M15");
        en.put("M30", "M30");
        en.put("H1", "H1");
        en.put("H4", "H4");
        en.put("D1", "D1");
        en.put("W1", "W1");
        en.put("MN", "MN");
        en.put("Trade", "Trade");
        en.put("Exposure", "Exposure");
        // "Account History" has a non-English value in all six tables built by loadTranslations
        // and no entry in "ar".
        en.put("Account History", "Account History");
        en.put("News", "News");
        en.put("Alerts", "Alerts");
        en.put("Mailbox", "Mailbox");
        // The three space-padded Mailbox keys all map to the trimmed "Mailbox". A table that lacks
        // them returns the padded key unchanged, so translate("ar", "Mailbox ") keeps its trailing
        // space while translate("en", "Mailbox ") drops it.
        en.put("Mailbox ", "Mailbox");
        en.put(" Mailbox", "Mailbox");
        en.put(" Mailbox ", "Mailbox");
        en.put("Journal", "Journal");
        // "Symbols" and "Ticks" have translated values only in "tr". The other tables either map
        // them to themselves or, like "ar", lack them.
        en.put("Symbols", "Symbols");
        en.put("Ticks", "Ticks");
        // Column headings. "Ticket", "Open Price", "Close Price" and "Comment" are keys in all six
        // tables from loadTranslations but not here. An unknown language code therefore returns
        // them only because the key itself is the default.
        en.put("Symbol", "Symbol");
        en.put("Bid", "Bid");
        en.put("Ask", "Ask");
        en.put("High", "High");
        en.put("Low", "Low");
        en.put("Time", "Time");
        en.put("Type", "Type");
        en.put("Volume", "Volume");
        // Slash-style stop and target keys. They are distinct from the colon forms "SL:" and "TP:"
        // near the end of this method, and some tables treat the two forms differently.
        en.put("S/L", "S/L");
        en.put("T/P", "T/P");
        en.put("Price", "Price");
        en.put("Commission", "Commission");
        en.put("Swap", "Swap");
        en.put("Profit", "Profit");
        // Account figures without a colon. The footer forms with a trailing colon, such as
        // "Balance:", have no entry in this table, so for unknown codes they pass through via the
        // key default.
        en.put("Balance", "Balance");
        en.put("Equity", "Equity");
        en.put("Margin", "Margin");
        // "Free Margin" and "Margin Level" are translated in "tr", "fr" and "de" but map to
        // themselves in "es", "ru" and "hi".
        en.put("Free Margin", "Free Margin");
        en.put("Margin Level", "Margin Level");
        en.put("Credit", "Credit");
        // Header and trade-management labels. The individual close, hedge and delete actions
        // listed in the other tables have no entries here. Only the group names "Close Actions"
        // and "Hedge Actions" and the single "Close Selected Trades" do.
        en.put("Login", "Login");
        en.put("Open Trades", "Open Trades");
        en.put("Pending Orders", "Pending Orders");
        en.put("Close Actions", "Close Actions");
        en.put("Hedge Actions", "Hedge Actions");
        en.put("Close Selected Trades", "Close Selected Trades");
        en.put("New Order", "New Order");
        // "Robot Trading" has a translated value only in "tr", "fr" and "de"; "es", "ru" and "hi"
        // map it to itself.
        en.put("Robot Trading", "Robot Trading");
        // Line-study category names. "Fibonacci" and "Gann" here are the same keys that the
        // analysis block reuses later, so one entry serves both places.
        en.put("Lines", "Lines");
        en.put("Channels", "Channels");
        en.put("Gann", "Gann");
        en.put("Fibonacci", "Fibonacci");
        en.put("Shapes", "Shapes");
        en.put("Arrows", "Arrows");
        en.put("Text", "Text");
        en.put("Text Label", "Text Label");
        // Line-study item names. Several also appear earlier with a "Draw " prefix, and those are
        // different keys.
        en.put("Equidistant Channel", "Equidistant Channel");
        en.put("Standard Deviation Channel", "Standard Deviation Channel");
        en.put("Regression Channel", "Regression Channel");
        // Shape names. In "de", "Rectangle" and "Triangle" get German values while "Square" and
        // "Circle" map to themselves.
        en.put("Rectangle", "Rectangle");
        en.put("Square", "Square");
        en.put("Circle", "Circle");
        en.put("Triangle", "Triangle");
        en.put("Ellipse", "Ellipse");
        en.put("Fibonacci Retracement", "Fibonacci Retracement");
        // A key with a trailing "..." maps to the name without it. A caller passing "Fibonacci
        // Retracement..." with an unknown language code therefore gets "Fibonacci Retracement",
        // the same text the dotless key gives.
        en.put("Fibonacci Retracement...", "Fibonacci Retracement");
        en.put("Time Zones", "Time Zones");
        en.put("Fibonacci Fan", "Fibonacci Fan");
        en.put("Fibonacci Fan...", "Fibonacci Fan");
        en.put("Fibonacci Arc", "Fibonacci Arc");
        en.put("Fibonacci Arc...", "Fibonacci Arc");
        en.put("Expansion", "Expansion");
        en.put("Gann Grid", "Gann Grid");
        en.put("Gann Line", "Gann Line");
        en.put("Vertical Line", "Vertical Line");
        en.put("Horizontal Line", "Horizontal Line");
        en.put("Trend Line", "Trend Line");
        en.put("Cycle Lines", "Cycle Lines");
        en.put("Angle Line", "Angle Line");
        en.put("Arrowed Line", "Arrowed Line");
        // Template menu entries keep their dots in the value, unlike the Fibonacci menu entries
        // just above.
        en.put("Template", "Template");
        en.put("Load Template...", "Load Template...");
        en.put("Save Template...", "Save Template...");
        en.put("Remove Template", "Remove Template");
        // "Refresh" is put again further down with the same value. HashMap keeps a single entry
        // per key, so the repeat changes nothing.
        en.put("Refresh", "Refresh");
        en.put("Properties", "Properties");
        en.put("Zoom In", "Zoom In");
        en.put("Zoom Out", "Zoom Out");
        en.put("History Center", "History Center");
        en.put("Global Variables", "Global Variables");
        en.put("Options...", "Options...");
        en.put("New Window", "New Window");
        en.put("Cascade", "Cascade");
        en.put("Tile Horizontally", "Tile Horizontally");
        en.put("Tile Vertically", "Tile Vertically");
        en.put("Arrange Icons", "Arrange Icons");
        en.put("Help Topics", "Help Topics");
        en.put("About...", "About...");
        // Placeholder texts for views that are still loading or empty. The value keeps the key's
        // "...".
        en.put("Loading Mailbox...", "Loading Mailbox...");
        en.put("Loading Journal...", "Loading Journal...");
        en.put("No symbols loaded", "No symbols loaded");
        // From "Pending" through "Quote", every other table either maps these same keys to
        // themselves or, like "ar", lacks them. For any code, the result for these keys is
        // therefore the English key.
        en.put("Pending", "Pending");
        en.put("Execution", "Execution");
        en.put("Slippage", "Slippage");
        en.put("Requote", "Requote");
        en.put("Off Quotes", "Off Quotes");
        en.put("Market Closed", "Market Closed");
        en.put("Invalid Price", "Invalid Price");
        en.put("Invalid Stops", "Invalid Stops");
        en.put("Invalid Volume", "Invalid Volume");
        en.put("Price Changed", "Price Changed");
        en.put("Trade Timeout", "Trade Timeout");
        en.put("Trade Disabled", "Trade Disabled");
        en.put("Trade Not Allowed", "Trade Not Allowed");
        en.put("Long Positions Only", "Long Positions Only");
        en.put("Short Positions Only", "Short Positions Only");
        en.put("Close Only", "Close Only");
        en.put("Market Order", "Market Order");
        en.put("Limit Order", "Limit Order");
        en.put("Stop Order", "Stop Order");
        en.put("Stop Limit", "Stop Limit");
        en.put("Trailing Stop", "Trailing Stop");
        en.put("OCO Order", "OCO Order");
        // Order-expiry codes are upper-case keys and matched exactly; "gtc" would miss.
        en.put("GTC", "GTC");
        en.put("GTD", "GTD");
        en.put("FOK", "FOK");
        en.put("IOC", "IOC");
        // Account types keep their English text in every table that lists them.
        en.put("Account Type", "Account Type");
        en.put("Demo Account", "Demo Account");
        en.put("Real Account", "Real Account");
        en.put("Cent Account", "Cent Account");
        en.put("Standard Account", "Standard Account");
        en.put("ECN Account", "ECN Account");
        en.put("Islamic Account", "Islamic Account");
        en.put("Hedging", "Hedging");
        en.put("Netting", "Netting");
        en.put("Margin Call", "Margin Call");
        en.put("Stop Out", "Stop Out");
        en.put("Stop Out Level", "Stop Out Level");
        en.put("Margin Call Level", "Margin Call Level");
        en.put("Open Position", "Open Position");
        en.put("Close Position", "Close Position");
        en.put("Modify Position", "Modify Position");
        en.put("Partial Close", "Partial Close");
        en.put("Reverse", "Reverse");
        en.put("Lock", "Lock");
        en.put("Unlock", "Unlock");
        en.put("Technical Analysis", "Technical Analysis");
        en.put("Fundamental Analysis", "Fundamental Analysis");
        en.put("Chart Analysis", "Chart Analysis");
        en.put("Price Action", "Price Action");
        en.put("Support", "Support");
        en.put("Resistance", "Resistance");
        en.put("Pivot Point", "Pivot Point");
        // Second put of "Fibonacci" with the same value. The map still holds one entry for it and
        // lookups are unaffected.
        en.put("Fibonacci", "Fibonacci");
        en.put("Elliott Wave", "Elliott Wave");
        en.put("Japanese Candlesticks", "Japanese Candlesticks");
        en.put("Hammer", "Hammer");
        en.put("Doji", "Doji");
        en.put("Engulfing", "Engulfing");
        en.put("Morning Star", "Morning Star");
        en.put("Evening Star", "Evening Star");
        en.put("Shooting Star", "Shooting Star");
        en.put("Hanging Man", "Hanging Man");
        en.put("Moving Averages", "Moving Averages");
        // Abbreviations are separate keys from the full indicator names earlier, so "RSI" and
        // "Relative Strength Index" are looked up independently.
        en.put("SMA", "SMA");
        en.put("EMA", "EMA");
        en.put("WMA", "WMA");
        en.put("RSI", "RSI");
        en.put("Stochastic", "Stochastic");
        en.put("ADX", "ADX");
        en.put("CCI", "CCI");
        en.put("ATR", "ATR");
        // "Williams %R" carries a percent sign. translate only looks it up and returns it, never
        // using it as a format pattern, so it comes back literally.
        en.put("Williams %R", "Williams %R");
        en.put("ROC", "ROC");
        en.put("MFI", "MFI");
        en.put("OBV", "OBV");
        en.put("Aroon", "Aroon");
        en.put("Keltner Channel", "Keltner Channel");
        en.put("Donchian Channel", "Donchian Channel");
        en.put("Asian Session", "Asian Session");
        en.put("European Session", "European Session");
        en.put("American Session", "American Session");
        en.put("Sydney Session", "Sydney Session");
        en.put("Tokyo Session", "Tokyo Session");
        en.put("London Session", "London Session");
        en.put("New York Session", "New York Session");
        en.put("Market Hours", "Market Hours");
        en.put("Pre-Market", "Pre-Market");
        en.put("After Hours", "After Hours");
        // Risk and performance labels. Like the trading terms above, they come back in English for
        // every code.
        en.put("Risk Management", "Risk Management");
        en.put("Risk Reward Ratio", "Risk Reward Ratio");
        en.put("Position Size", "Position Size");
        en.put("Lot Size", "Lot Size");
        en.put("Mini Lot", "Mini Lot");
        en.put("Micro Lot", "Micro Lot");
        en.put("Standard Lot", "Standard Lot");
        en.put("Risk Per Trade", "Risk Per Trade");
        en.put("Maximum Drawdown", "Maximum Drawdown");
        en.put("Drawdown", "Drawdown");
        en.put("Recovery Factor", "Recovery Factor");
        en.put("Profit Factor", "Profit Factor");
        en.put("Win Rate", "Win Rate");
        en.put("Loss Rate", "Loss Rate");
        en.put("Average Win", "Average Win");
        en.put("Average Loss", "Average Loss");
        en.put("Largest Win", "Largest Win");
        en.put("Largest Loss", "Largest Loss");
        en.put("Consecutive Wins", "Consecutive Wins");
        en.put("Consecutive Losses", "Consecutive Losses");
        en.put("EA Settings", "EA Settings");
        en.put("Auto Trading", "Auto Trading");
        en.put("Expert Advisor", "Expert Advisor");
        en.put("Script", "Script");
        en.put("Indicator", "Indicator");
        en.put("Enable EA", "Enable EA");
        en.put("Disable EA", "Disable EA");
        en.put("Allow Live Trading", "Allow Live Trading");
        en.put("Allow DLL Imports", "Allow DLL Imports");
        en.put("Confirm DLL Calls", "Confirm DLL Calls");
        en.put("Magic Number", "Magic Number");
        en.put("Optimization", "Optimization");
        en.put("Backtest", "Backtest");
        en.put("Forward Test", "Forward Test");
        en.put("Real-time Data", "Real-time Data");
        en.put("Delayed Data", "Delayed Data");
        en.put("Historical Data", "Historical Data");
        en.put("Tick Data", "Tick Data");
        en.put("Minute Data", "Minute Data");
        en.put("Daily Data", "Daily Data");
        en.put("Weekly Data", "Weekly Data");
        en.put("Monthly Data", "Monthly Data");
        en.put("Data Feed", "Data Feed");
        en.put("Quote", "Quote");
        // "Bid" and "Ask" were already put above with the same values, so these two puts leave the
        // table unchanged.
        en.put("Bid", "Bid");
        en.put("Ask", "Ask");
        en.put("Spread", "Spread");
        en.put("Pip", "Pip");
        en.put("Point", "Point");
        en.put("Tick", "Tick");
        en.put("Broker", "Broker");
        en.put("Liquidity Provider", "Liquidity Provider");
        en.put("Prime Broker", "Prime Broker");
        en.put("Dealing Desk", "Dealing Desk");
        en.put("No Dealing Desk", "No Dealing Desk");
        en.put("STP", "STP");
        en.put("ECN", "ECN");
        en.put("Market Maker", "Market Maker");
        en.put("Bridge", "Bridge");
        en.put("Gateway", "Gateway");
        en.put("Account Statement", "Account Statement");
        en.put("Trade Report", "Trade Report");
        en.put("Performance Report", "Performance Report");
        en.put("Tax Report", "Tax Report");
        en.put("Monthly Statement", "Monthly Statement");
        en.put("Annual Report", "Annual Report");
        en.put("Trade Summary", "Trade Summary");
        en.put("Open Positions Report", "Open Positions Report");
        en.put("Closed Positions Report", "Closed Positions Report");
        en.put("Push Notification", "Push Notification");
        en.put("Email Notification", "Email Notification");
        en.put("SMS Notification", "SMS Notification");
        en.put("Sound Alert", "Sound Alert");
        en.put("Visual Alert", "Visual Alert");
        en.put("Price Alert", "Price Alert");
        en.put("Margin Alert", "Margin Alert");
        en.put("News Alert", "News Alert");
        en.put("Refresh", "Refresh");
        en.put("Update", "Update");
        en.put("Reload", "Reload");
        en.put("Clear", "Clear");
        en.put("Reset", "Reset");
        en.put("Restore", "Restore");
        en.put("Backup", "Backup");
        en.put("Export", "Export");
        en.put("Import", "Import");
        // "Print" repeats an earlier key with an identical value. In the "fr" and "de" tables the
        // repeat carries a different value from the first put, and there the later one wins.
        en.put("Print", "Print");
        en.put("Copy", "Copy");
        en.put("Paste", "Paste");
        en.put("Cut", "Cut");
        en.put("Undo", "Undo");
        en.put("Redo", "Redo");
        en.put("Find", "Find");
        en.put("Replace", "Replace");
        en.put("Select All", "Select All");
        // Connection and status texts. "Server: Disconnected" has no entry here although "Server:
        // Connected" does; for an unknown code both still come back in English because of the key
        // default.
        en.put("Connected", "Connected");
        en.put("Disconnected", "Disconnected");
        en.put("Connected to Live Server", "Connected to Live Server");
        en.put("Connected to Demo Server", "Connected to Demo Server");
        // "Settings Updated" and "Balance Updated" have translated values only in "tr" and "fr";
        // the other tables lack them and return the key.
        en.put("Settings Updated", "Settings Updated");
        en.put("Balance Updated", "Balance Updated");
        en.put("Server: Connected", "Server: Connected");
        // "Last" has a translated value only in "tr" and "fr". The remaining tables have no entry
        // and return the key.
        en.put("Last", "Last");
        // Form labels with a colon are separate keys from the bare words above, so "Symbol:" and
        // "Symbol" can translate differently within one table.
        en.put("Symbol:", "Symbol:");
        en.put("Volume:", "Volume:");
        en.put("SL:", "SL:");
        en.put("TP:", "TP:");
        en.put("Comment:", "Comment:");
        en.put("Type:", "Type:");
        en.put("Price:", "Price:");
        // translate looks up the literal code "en" as its fallback, so this registration is what
        // makes the table the default for unknown codes.
        translations.put("en", en);
    }

    
    /**
     * Builds the Arabic ("ar") table. Keys missing here fall back to the English key in translate.
     */
    private static void populateArabic() {
        // The table holds only the top menu, the file menu, "New Order", "Options...", "About..."
        // and the colon form labels: 29 keys in all. Any other label asked of "ar" comes back as
        // the key the caller passed, not through the "en" table. Padded or dotted keys therefore
        // keep their spaces and dots.
        Map<String, String> ar = new HashMap<>();
        ar.put("File", "ملف");
        ar.put("View", "عرض");
        ar.put("Insert", "إدراج");
        ar.put("Charts", "الرسوم البيانية");
        ar.put("Tools", "أدوات");
        ar.put("Window", "نافذة");
        ar.put("Help", "مساعدة");
        ar.put("New Chart", "رسم بياني جديد");
        ar.put("Open an Account", "فتح حساب");
        ar.put("Open Data Folder", "فتح مجلد البيانات");
        ar.put("Login to Trade Account", "تسجيل الدخول إلى حساب التداول");
        ar.put("Save As...", "حفظ باسم...");
        ar.put("Save as Picture...", "حفظ كصورة...");
        ar.put("Print Preview", "معاينة الطباعة");
        ar.put("Print", "طباعة");
        ar.put("Export History...", "تصدير السجل...");
        ar.put("Exit", "خروج");
        ar.put("Languages", "اللغات");
        ar.put("Toolbars", "أشرطة الأدوات");
        ar.put("New Order", "أمر جديد");
        // "Options..." and "About..." are the only keys here whose value lacks the trailing dots
        // of the key; the file-menu entries above keep them.
        ar.put("Options...", "خيارات");
        ar.put("About...", "حول");
        // The colon labels are present even though the bare words such as "Symbol" and "Price" are
        // not. So translate("ar", "Price") returns "Price", while translate("ar", "Price:")
        // returns the Arabic value.
        ar.put("Symbol:", "الرمز:");
        ar.put("Volume:", "الحجم:");
        ar.put("SL:", "وقف الخسارة:");
        ar.put("TP:", "جني الربح:");
        ar.put("Comment:", "تعليق:");
        ar.put("Type:", "النوع:");
        ar.put("Price:", "السعر:");
        // "ar" is the only code that both has a table and makes isRTL return true. The other codes
        // isRTL accepts fall back to the "en" table.
        translations.put("ar", ar);
    }

    
    /**
     * Builds the six remaining tables one after another; each is created locally, filled, then
     * stored under its code. The tables share much of the English key set, but each stands on its
     * own: nothing is copied or inherited between them. A key added to one must therefore be added
     * to each of the others, or those will return the key unchanged.
     */
    private static void loadTranslations() {
        // Türkçe
        Map<String, String> tr = new HashMap<>();
        // Top menu names for "tr". Unlike "es", "ru" and "hi", this table also translates most of
        // the file and view menus.
        tr.put("File", "Dosya");
        tr.put("View", "Görünüm");
        tr.put("Insert", "Ekle");
        tr.put("Charts", "Grafikler");
        tr.put("Tools", "Araçlar");
        tr.put("Window", "Pencere");
        tr.put("Help", "Yardım");
         
        // Dosya Menüsü
        tr.put("New Chart", "Yeni Grafik");
        // File-menu values keep the key's "..." wherever the key has one.
        tr.put("Open an Account", "Hesap Aç");
        tr.put("Open Data Folder", "Veri Klasörü");
        tr.put("Login to Trade Account", "Ticaret Hesabına Giriş");
        tr.put("Save As...", "Farklı Kaydet...");
        tr.put("Save as Picture...", "Resim Olarak Kaydet...");
        tr.put("Print Preview", "Yazdırma Önizleme");
        tr.put("Print", "Yazdır");
        tr.put("Export History...", "Geçmişi Dışa Aktar...");
        tr.put("Exit", "Çıkış");
        
        // Diller Alt Menüsü
        tr.put("Languages", "Diller");
                
        // Görünüm Menüsü
        tr.put("Toolbars", "Araç Çubukları");
        // View-menu labels. "Terminal" maps to itself, so it reads the same in this table as in
        // English.
        tr.put("Market Watch", "Piyasa İzleme");
        tr.put("Navigator", "Gezgin");
        tr.put("Terminal", "Terminal");
        tr.put("Strategy Tester", "Strateji Test Cihazı");
        tr.put("Full Screen", "Tam Ekran");
        tr.put("Data Window", "Veri Penceresi");
        
        // Ekle Menüsü
        tr.put("Indicators", "Göstergeler");
        tr.put("Objects", "Nesneler"); 
        
        // Göstergeler Alt Menüsü
        tr.put("Trend", "Trend");
        // "Trend" and "Bill Williams" map to themselves, while the other group headings get
        // Turkish values.
        tr.put("Oscillators", "Osilatörler");
        tr.put("Volumes", "Hacimler");
        tr.put("Bill Williams", "Bill Williams");
        tr.put("Custom", "Özel");

        // Trend göstergeleri
        tr.put("Average Directional Movement Index", "Ortalama Yönlü Hareket Endeksi");
        // Trend indicator names. "Ichimoku Kinko Hyo" maps to itself in every table that lists it.
        tr.put("Bollinger Bands", "Bollinger Bantları");
        tr.put("Envelopes", "Zarflar");
        tr.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        tr.put("Moving Average", "Hareketli Ortalama");
        tr.put("Parabolic SAR", "Parabolik SAR");
        tr.put("Standard Deviation", "Standart Sapma");

        // Osilatör göstergeleri
        tr.put("Average True Range", "Ortalama Gerçek Aralık");
        // Oscillator names. "DeMarker", "MACD" and "Momentum" map to themselves.
        tr.put("Bears Power", "Ayı Gücü");
        tr.put("Bulls Power", "Boğa Gücü");
        tr.put("Commodity Channel Index", "Emtia Kanal Endeksi");
        tr.put("DeMarker", "DeMarker");
        tr.put("Force Index", "Güç Endeksi");
        tr.put("MACD", "MACD");
        tr.put("Momentum", "Momentum");
        tr.put("Relative Strength Index", "Göreceli Güç Endeksi");
        tr.put("Stochastic Oscillator", "Stokastik Osilatör");
        tr.put("Williams Percent Range", "Williams Yüzde Aralığı");

        // Hacim göstergeleri
        tr.put("Accumulation/Distribution", "Birikim/Dağıtım");
        tr.put("Money Flow Index", "Para Akış Endeksi");
        tr.put("On Balance Volume", "Dengeli Hacim");

        // Bill Williams göstergeleri
        tr.put("Accelerator Oscillator", "Hızlandırıcı Osilatör");
        tr.put("Alligator", "Timsah");
        tr.put("Awesome Oscillator", "Müthiş Osilatör");
        tr.put("Fractals", "Fraktallar");
        tr.put("Gator Oscillator", "Timsah Osilatörü");
        tr.put("Market Facilitation Index", "Piyasa Kolaylaştırma Endeksi");
        
        // Nesneler Alt Menüsü
        tr.put("Draw Vertical Line", "Dikey Çizgi Çiz");
        // Drawing commands get Turkish values here, whereas the "fr", "de", "es", "ru" and "hi"
        // tables map the same keys to themselves.
        tr.put("Draw Horizontal Line", "Yatay Çizgi Çiz");
        tr.put("Draw Trend Line", "Trend Çizgisi Çiz");
        tr.put("Draw Rectangle", "Dikdörtgen Çiz");
        tr.put("Draw Circle", "Daire Çiz");
        tr.put("Draw Ellipse", "Elips Çiz");
        tr.put("Draw Arrow", "Ok Çiz");
        tr.put("Add Text", "Metin Ekle");

        // Çubuklar Menüsü
        tr.put("BAR", "ÇUBUK");
        // Chart-type values stay upper case like their keys.
        tr.put("CANDLE", "MUM");
        tr.put("LINE", "ÇİZGİ");
        tr.put("Crosshair", "Artı İşareti");
        tr.put("Chart Shift", "Grafik Kaydırma");
        tr.put("Auto Scroll", "Otomatik Kaydırma");
        tr.put("Grid", "Izgara");
        
        // Periyotlar
        tr.put("M1", "D1");
        // Timeframe codes get new letters in this table, while every other table keeps them as
        // they are.
        tr.put("M5", "D5");
        tr.put("M15", "D15");
        tr.put("M30", "D30");
        tr.put("H1", "S1");
        tr.put("H4", "S4");
        // "D1" is also the value produced for "M1" above. So translate("tr", translate("tr",
        // "M1")) returns "G1", not "D1".
        tr.put("D1", "G1");
        // The value "H1" is itself a key in this table, mapped to "S1" a few lines up, so
        // translating "W1" twice yields "S1".
        tr.put("W1", "H1");
        tr.put("MN", "A");
        
        // Sekme isimler
        tr.put("Trade", "İşlem");
        tr.put("Exposure", "Açık Pozisyon");
        tr.put("Account History", "Hesap Geçmişi");
        tr.put("News", "Haberler");
        tr.put("Alerts", "Uyarılar");
        tr.put("Mailbox", "Posta Kutusu");
        // All four Mailbox spellings, padded or not, share one value here. In "fr", "de", "es",
        // "ru" and "hi" the padded keys map to themselves and keep their spaces.
        tr.put("Mailbox ", "Posta Kutusu");
        tr.put(" Mailbox", "Posta Kutusu");
        tr.put(" Mailbox ", "Posta Kutusu");
        tr.put("Journal", "Günlük");  
        tr.put("Symbols", "Semboller");
        tr.put("Ticks", "Tikler");
        
        // Sütunlar
        tr.put("Symbol", "Sembol");
        // "Ticket" has no entry in "en" or "ar", so for those codes and for unknown codes it comes
        // back as the key.
        tr.put("Ticket", "Bilet");
        tr.put("Bid", "Alış");
        tr.put("Ask", "Satış");
        tr.put("High", "Yüksek");
        tr.put("Low", "Düşük");
        tr.put("Time", "Zaman");
        tr.put("Type", "Tip");
        tr.put("Volume", "Hacim");
        // The slash forms get different letters here. The colon forms "SL:" and "TP:" at the end
        // of this method are handled separately.
        tr.put("S/L", "Z/D");
        tr.put("T/P", "K/A");
        tr.put("Price", "Fiyat");
        // Open and close price headings have entries in the six tables built by this method but
        // not in "en" or "ar".
        tr.put("Open Price", "Açılış Fiyatı");
        tr.put("Close Price", "Kapanış Fiyatı");
        tr.put("Commission", "Komisyon");
        tr.put("Swap", "Takas");
        tr.put("Profit", "Kâr");
        tr.put("Comment", "Yorum");
        tr.put("Spread", "Fark");
        tr.put("Balance", "Bakiye");
        tr.put("Equity", "Özkaynak");
        tr.put("Margin", "Marj");
        tr.put("Free Margin", "Serbest Marj");
        tr.put("Margin Level", "Marj Seviyesi");
        tr.put("Credit", "Kredi");
    
        // Footer durum etiketleri
        tr.put("Balance:", "Bakiye:");
        // Footer labels with a trailing colon. These keys are absent from "en" and "ar", so for
        // those codes they come back unchanged; here each value keeps the colon of its key.
        tr.put("Equity:", "Özkaynak:");
        tr.put("Margin:", "Marj:");
        tr.put("Free Margin:", "Serbest Marj:");
        tr.put("Margin Level:", "Marj Seviyesi:");
        tr.put("Credit:", "Kredi:");
        // "P/L:" and "Trades:" have no colon-free counterparts in this table, so only these exact
        // forms translate.
        tr.put("P/L:", "K/Z:");
        tr.put("Trades:", "İşlemler:");
        // "Volume:" is put again with the same value near the end of the method, so the second put
        // changes nothing.
        tr.put("Volume:", "Hacim:");
        
        // Header Menüler
        tr.put("Login", "Giriş");
        // Header labels. The "en" table has these too, mapped to themselves.
        tr.put("Open Trades", "Açık İşlemler");
        tr.put("Pending Orders", "Bekleyen Emirler");

        // Close Actions
        tr.put("Close Actions", "Kapatma İşlemleri");
        // Individual close actions. Of these, only "Close Selected Trades" has an entry in "en",
        // so for unknown codes the others fall through to the key.
        tr.put("Close All Trades", "Tüm İşlemleri Kapat");
        tr.put("Close Profitable Trades", "Kârlı İşlemleri Kapat");
        tr.put("Close Losing Trades", "Zararlı İşlemleri Kapat");
        tr.put("Close All BUY Orders", "Tüm ALIŞ Emirlerini Kapat");
        tr.put("Close All SELL Orders", "Tüm SATIŞ Emirlerini Kapat");
        tr.put("Close All by Symbol...", "Sembole Göre Kapat...");
        tr.put("Close Selected Trades", "Seçili İşlemleri Kapat");

        // Hedge Actions
        tr.put("Hedge Actions", "Korunma İşlemleri");
        // Hedge actions. Among them, only the group name "Hedge Actions" has an "en" entry.
        tr.put("Hedge All Trades", "Tüm İşlemleri Koru");
        tr.put("Hedge All Selected Trades", "Seçili İşlemleri Koru");
        tr.put("Hedge by Symbol...", "Sembole Göre Koru...");

        // Delete Actions
        tr.put("Delete Actions", "Silme İşlemleri");
        // Delete actions, including the group name "Delete Actions", have no entries in "en" or
        // "ar" at all.
        tr.put("Delete All Pending", "Tüm Bekleyenleri Sil");
        tr.put("Delete All Buy Limit", "Tüm Alış Limitlerini Sil");
        tr.put("Delete All Buy Stop", "Tüm Alış Stoplarını Sil");
        tr.put("Delete All Sell Limit", "Tüm Satış Limitlerini Sil");
        tr.put("Delete All Sell Stop", "Tüm Satış Stoplarını Sil");
        tr.put("Delete All by Symbol...", "Sembole Göre Sil...");
        tr.put("Delete Selected Pending", "Seçili Bekleyenleri Sil");

        // Other Actions
        tr.put("New Order", "Yeni Emir");
        tr.put("Robot Trading", "Robot Ticareti");

        // Boş durum mesajları
        tr.put("No open trades", "Açık işlem yok");
        // Empty-state messages. Keys are lower case after the first word and must be passed
        // exactly as written.
        tr.put("No pending orders", "Bekleyen emir yok");
        
        // Footer durum mesajları
        tr.put("Server: Disconnected", "Sunucu: Bağlantı Kesildi");
        // "Server: Connected" is put again later in this method with the same value, so one entry
        // remains. "Server: Disconnected", put just above, is missing from "en".
        tr.put("Server: Connected", "Sunucu: Bağlı"); 
        
        // Market Watch etiketleri
        tr.put("No symbols loaded", "Sembol yüklenmedi");
        // "Reload" is repeated further down with the same value.
        tr.put("Reload", "Yeniden Yükle");
        
        // Grafik alt sekme etiketleri
        tr.put("Loading Mailbox...", "Posta Kutusu Yükleniyor...");
        // Loading placeholders keep the "..." in the value.
        tr.put("Loading Journal...", "Günlük Yükleniyor...");
        
        // Line Studies Kategoriler
        tr.put("Lines", "Çizgiler");
        // Category names. "Gann" and "Fibonacci" map to themselves, and "Fibonacci" is put again
        // later with the same value.
        tr.put("Channels", "Kanallar");
        tr.put("Gann", "Gann");
        tr.put("Fibonacci", "Fibonacci");
        tr.put("Shapes", "Şekiller");
        tr.put("Arrows", "Oklar");
        tr.put("Text", "Metin");

        // Line Studies Öğeler
        tr.put("Text Label", "Metin Etiketi");
        // As in "en", the dotted Fibonacci keys here share the value of their dotless form, so the
        // dots vanish. The "fr", "de", "es", "ru" and "hi" tables keep the dots.
        tr.put("Equidistant Channel", "Eşit Uzaklık Kanalı");
        tr.put("Standard Deviation Channel", "Standart Sapma Kanalı");
        tr.put("Regression Channel", "Regresyon Kanalı");
        tr.put("Rectangle", "Dikdörtgen");
        tr.put("Square", "Kare");
        tr.put("Circle", "Daire");
        tr.put("Triangle", "Üçgen");
        tr.put("Ellipse", "Elips");
        tr.put("Fibonacci Retracement", "Fibonacci Düzeltmesi");
        tr.put("Fibonacci Retracement...", "Fibonacci Düzeltmesi");
        tr.put("Time Zones", "Zaman Dilimleri");
        tr.put("Fibonacci Fan", "Fibonacci Yelpazesi");
        tr.put("Fibonacci Fan...", "Fibonacci Yelpazesi");
        tr.put("Fibonacci Arc", "Fibonacci Yayı");
        tr.put("Fibonacci Arc...", "Fibonacci Yayı");
        tr.put("Expansion", "Genişleme");
        tr.put("Gann Grid", "Gann Izgarası");
        tr.put("Gann Line", "Gann Çizgisi");
        tr.put("Vertical Line", "Dikey Çizgi");
        tr.put("Horizontal Line", "Yatay Çizgi");
        tr.put("Trend Line", "Trend Çizgisi");
        tr.put("Cycle Lines", "Döngü Çizgileri");
        tr.put("Angle Line", "Açı Çizgisi");
        tr.put("Arrowed Line", "Oklu Çizgi");

        // Template menu items
        tr.put("Template", "Şablon");
        // Template values keep the key's dots.
        tr.put("Load Template...", "Şablon Yükle...");
        tr.put("Save Template...", "Şablonu Kaydet...");
        tr.put("Remove Template", "Şablonu Kaldır");
        tr.put("Refresh", "Yenile");
        tr.put("Properties", "Özellikler");

        // Zoom, tool and window labels. "Options..." keeps its dots here, unlike in "ar".
        tr.put("Zoom In", "Yakınlaştır");
        tr.put("Zoom Out", "Uzaklaştır");
        tr.put("History Center", "Geçmiş Merkezi");
        tr.put("Global Variables", "Genel Değişkenler");
        tr.put("Options...", "Seçenekler...");
        tr.put("New Window", "Yeni Pencere");
        tr.put("Cascade", "Basamakla");
        tr.put("Tile Horizontally", "Yatay Döşe");
        tr.put("Tile Vertically", "Dikey Döşe");
        tr.put("Arrange Icons", "Simgeleri Düzenle");
        tr.put("Help Topics", "Yardım Konuları");
        tr.put("About...", "Hakkında...");

        // From this line through "Quote", every key maps to itself, so these trading terms come
        // back in English for "tr". Deleting them would not change any result, because translate
        // returns the key for a missing entry.
        tr.put("Pending", "Pending");
        tr.put("Execution", "Execution");
        tr.put("Slippage", "Slippage");
        tr.put("Requote", "Requote");
        tr.put("Off Quotes", "Off Quotes");
        tr.put("Market Closed", "Market Closed");
        tr.put("Invalid Price", "Invalid Price");
        tr.put("Invalid Stops", "Invalid Stops");
        tr.put("Invalid Volume", "Invalid Volume");
        tr.put("Price Changed", "Price Changed");
        tr.put("Trade Timeout", "Trade Timeout");
        tr.put("Trade Disabled", "Trade Disabled");
        tr.put("Trade Not Allowed", "Trade Not Allowed");
        tr.put("Long Positions Only", "Long Positions Only");
        tr.put("Short Positions Only", "Short Positions Only");
        tr.put("Close Only", "Close Only");
        tr.put("Market Order", "Market Order");
        tr.put("Limit Order", "Limit Order");
        tr.put("Stop Order", "Stop Order");
        tr.put("Stop Limit", "Stop Limit");
        tr.put("Trailing Stop", "Trailing Stop");
        tr.put("OCO Order", "OCO Order");
        tr.put("GTC", "GTC");
        tr.put("GTD", "GTD");
        tr.put("FOK", "FOK");
        tr.put("IOC", "IOC");
        tr.put("Account Type", "Account Type");
        tr.put("Demo Account", "Demo Account");
        tr.put("Real Account", "Real Account");
        tr.put("Cent Account", "Cent Account");
        tr.put("Standard Account", "Standard Account");
        tr.put("ECN Account", "ECN Account");
        tr.put("Islamic Account", "Islamic Account");
        tr.put("Hedging", "Hedging");
        tr.put("Netting", "Netting");
        tr.put("Margin Call", "Margin Call");
        tr.put("Stop Out", "Stop Out");
        tr.put("Stop Out Level", "Stop Out Level");
        tr.put("Margin Call Level", "Margin Call Level");
        tr.put("Open Position", "Open Position");
        tr.put("Close Position", "Close Position");
        tr.put("Modify Position", "Modify Position");
        tr.put("Partial Close", "Partial Close");
        tr.put("Reverse", "Reverse");
        tr.put("Lock", "Lock");
        tr.put("Unlock", "Unlock");
        tr.put("Technical Analysis", "Technical Analysis");
        tr.put("Fundamental Analysis", "Fundamental Analysis");
        tr.put("Chart Analysis", "Chart Analysis");
        tr.put("Price Action", "Price Action");
        tr.put("Support", "Support");
        tr.put("Resistance", "Resistance");
        tr.put("Pivot Point", "Pivot Point");
        // "Fibonacci" was already put in the line-study categories with the same value, so the
        // table keeps one entry.
        tr.put("Fibonacci", "Fibonacci");
        tr.put("Elliott Wave", "Elliott Wave");
        tr.put("Japanese Candlesticks", "Japanese Candlesticks");
        tr.put("Hammer", "Hammer");
        tr.put("Doji", "Doji");
        tr.put("Engulfing", "Engulfing");
        tr.put("Morning Star", "Morning Star");
        tr.put("Evening Star", "Evening Star");
        tr.put("Shooting Star", "Shooting Star");
        tr.put("Hanging Man", "Hanging Man");
        tr.put("Moving Averages", "Moving Averages");
        tr.put("SMA", "SMA");
        tr.put("EMA", "EMA");
        tr.put("WMA", "WMA");
        tr.put("RSI", "RSI");
        // "Stochastic" alone maps to itself, while the separate key "Stochastic Oscillator"
        // earlier gets a Turkish value.
        tr.put("Stochastic", "Stochastic");
        tr.put("ADX", "ADX");
        tr.put("CCI", "CCI");
        tr.put("ATR", "ATR");
        tr.put("Williams %R", "Williams %R");
        tr.put("ROC", "ROC");
        tr.put("MFI", "MFI");
        tr.put("OBV", "OBV");
        tr.put("Aroon", "Aroon");
        tr.put("Keltner Channel", "Keltner Channel");
        tr.put("Donchian Channel", "Donchian Channel");
        tr.put("Asian Session", "Asian Session");
        tr.put("European Session", "European Session");
        tr.put("American Session", "American Session");
        tr.put("Sydney Session", "Sydney Session");
        tr.put("Tokyo Session", "Tokyo Session");
        tr.put("London Session", "London Session");
        tr.put("New York Session", "New York Session");
        tr.put("Market Hours", "Market Hours");
        tr.put("Pre-Market", "Pre-Market");
        tr.put("After Hours", "After Hours");
        tr.put("Risk Management", "Risk Management");
        tr.put("Risk Reward Ratio", "Risk Reward Ratio");
        tr.put("Position Size", "Position Size");
        tr.put("Lot Size", "Lot Size");
        tr.put("Mini Lot", "Mini Lot");
        tr.put("Micro Lot", "Micro Lot");
        tr.put("Standard Lot", "Standard Lot");
        tr.put("Risk Per Trade", "Risk Per Trade");
        tr.put("Maximum Drawdown", "Maximum Drawdown");
        tr.put("Drawdown", "Drawdown");
        tr.put("Recovery Factor", "Recovery Factor");
        tr.put("Profit Factor", "Profit Factor");
        tr.put("Win Rate", "Win Rate");
        tr.put("Loss Rate", "Loss Rate");
        tr.put("Average Win", "Average Win");
        tr.put("Average Loss", "Average Loss");
        tr.put("Largest Win", "Largest Win");
        tr.put("Largest Loss", "Largest Loss");
        tr.put("Consecutive Wins", "Consecutive Wins");
        tr.put("Consecutive Losses", "Consecutive Losses");
        tr.put("EA Settings", "EA Settings");
        tr.put("Auto Trading", "Auto Trading");
        tr.put("Expert Advisor", "Expert Advisor");
        tr.put("Script", "Script");
        tr.put("Indicator", "Indicator");
        tr.put("Enable EA", "Enable EA");
        tr.put("Disable EA", "Disable EA");
        tr.put("Allow Live Trading", "Allow Live Trading");
        tr.put("Allow DLL Imports", "Allow DLL Imports");
        tr.put("Confirm DLL Calls", "Confirm DLL Calls");
        tr.put("Magic Number", "Magic Number");
        tr.put("Optimization", "Optimization");
        tr.put("Backtest", "Backtest");
        tr.put("Forward Test", "Forward Test");
        tr.put("Real-time Data", "Real-time Data");
        tr.put("Delayed Data", "Delayed Data");
        tr.put("Historical Data", "Historical Data");
        tr.put("Tick Data", "Tick Data");
        tr.put("Minute Data", "Minute Data");
        tr.put("Daily Data", "Daily Data");
        tr.put("Weekly Data", "Weekly Data");
        tr.put("Monthly Data", "Monthly Data");
        tr.put("Data Feed", "Data Feed");
        tr.put("Quote", "Quote");
        // "Bid", "Ask" and "Spread" were already put earlier in this map with Turkish text. These
        // later puts repeat the same Turkish values, so lookups still return the Turkish text.
        tr.put("Bid", "Alış");
        tr.put("Ask", "Satış");
        tr.put("Spread", "Fark");
        // Market-data terms after the repeated "Bid", "Ask" and "Spread" map to themselves again.
        tr.put("Pip", "Pip");
        tr.put("Point", "Point");
        tr.put("Tick", "Tick");
        tr.put("Broker", "Broker");
        tr.put("Liquidity Provider", "Liquidity Provider");
        tr.put("Prime Broker", "Prime Broker");
        tr.put("Dealing Desk", "Dealing Desk");
        tr.put("No Dealing Desk", "No Dealing Desk");
        tr.put("STP", "STP");
        tr.put("ECN", "ECN");
        tr.put("Market Maker", "Market Maker");
        tr.put("Bridge", "Bridge");
        tr.put("Gateway", "Gateway");
        tr.put("Account Statement", "Account Statement");
        tr.put("Trade Report", "Trade Report");
        tr.put("Performance Report", "Performance Report");
        tr.put("Tax Report", "Tax Report");
        tr.put("Monthly Statement", "Monthly Statement");
        tr.put("Annual Report", "Annual Report");
        tr.put("Trade Summary", "Trade Summary");
        tr.put("Open Positions Report", "Open Positions Report");
        tr.put("Closed Positions Report", "Closed Positions Report");
        tr.put("Push Notification", "Push Notification");
        tr.put("Email Notification", "Email Notification");
        tr.put("SMS Notification", "SMS Notification");
        tr.put("Sound Alert", "Sound Alert");
        tr.put("Visual Alert", "Visual Alert");
        tr.put("Price Alert", "Price Alert");
        tr.put("Margin Alert", "Margin Alert");
        tr.put("News Alert", "News Alert");
        // "Refresh" was put earlier with Turkish text. This later put repeats it, so lookups
        // return "Yenile".
        tr.put("Refresh", "Yenile");
        // Maintenance and edit commands from here to "Select All" keep their English text, apart
        // from the repeated keys noted at their own lines.
        tr.put("Update", "Update");
        // Repeats the earlier "Reload" entry in this map, so lookups return "Yeniden Yükle".
        tr.put("Reload", "Yeniden Yükle");
        tr.put("Clear", "Clear");
        tr.put("Reset", "Reset");
        tr.put("Restore", "Restore");
        tr.put("Backup", "Backup");
        tr.put("Export", "Export");
        tr.put("Import", "Import");
        // Repeats the earlier "Print" entry, so lookups return "Yazdır".
        tr.put("Print", "Yazdır");
        tr.put("Copy", "Copy");
        tr.put("Paste", "Paste");
        tr.put("Cut", "Cut");
        tr.put("Undo", "Undo");
        tr.put("Redo", "Redo");
        tr.put("Find", "Find");
        tr.put("Replace", "Replace");
        tr.put("Select All", "Select All");

        // Connection status texts get Turkish values, unlike the trading terms above.
        tr.put("Connected", "Bağlı");
        tr.put("Disconnected", "Bağlantı Kesildi");
        tr.put("Connected to Live Server", "Canlı Sunucuya Bağlı");
        tr.put("Connected to Demo Server", "Demo Sunucuya Bağlı");
        tr.put("Settings Updated", "Ayarlar Güncellendi");
        tr.put("Balance Updated", "Bakiye Güncellendi");
        // Same key and value as the put in the footer messages, so the table still has one
        // "Server: Connected" entry.
        tr.put("Server: Connected", "Sunucu: Bağlı");
        tr.put("Last", "Son");

        // Genel etiketler
        tr.put("Symbol:", "Sembol:");
        tr.put("Volume:", "Hacim:");
        // "SL:" and "TP:" map to themselves, so the colon forms show the English letters even
        // though "S/L" and "T/P" are relabeled in this table.
        tr.put("SL:", "SL:");
        tr.put("TP:", "TP:");
        tr.put("Comment:", "Yorum:");
        tr.put("Type:", "Tip:");
        tr.put("Price:", "Fiyat:");
        
        // Türkçesi'ni ekle
        translations.put("tr", tr);
        
        // Fransızca
        Map<String, String> fr = new HashMap<>();
        // Top menu names for "fr". Later puts in this table override two earlier values: "Print"
        // and "Server: Connected" each end up with the text of their last put, not their first.
        fr.put("File", "Fichier");
        fr.put("View", "Affichage");
        fr.put("Insert", "Insérer");
        fr.put("Charts", "Graphiques");
        fr.put("Tools", "Outils");
        fr.put("Window", "Fenêtre");
        fr.put("Help", "Aide");
        
        // File Menu
        fr.put("New Chart", "Nouveau graphique");
        // File-menu values keep the key's dots where it has them.
        fr.put("Open an Account", "Ouvrir un compte");
        fr.put("Open Data Folder", "Ouvrir dossier de données");
        fr.put("Login to Trade Account", "Connexion au compte");
        fr.put("Save As...", "Enregistrer sous...");
        fr.put("Save as Picture...", "Enregistrer comme image...");
        fr.put("Print Preview", "Aperçu avant impression");
        // HashMap.put replaces an existing value, and "Print" is put again in the common-actions
        // block, so this value is not what lookups return.
        fr.put("Print", "Imprimer");
        fr.put("Export History...", "Exporter l'historique...");
        fr.put("Exit", "Quitter");
        
        // Languages submenu
        fr.put("Languages", "Langues");
                
        // View Menu
        fr.put("Toolbars", "Barres d'outils");
        // View-menu labels get French values here; "es", "ru" and "hi" keep them in English.
        fr.put("Market Watch", "Liste des symboles");
        fr.put("Navigator", "Navigateur");
        fr.put("Terminal", "Terminal");
        fr.put("Strategy Tester", "Testeur de stratégie");
        fr.put("Full Screen", "Plein écran");
        fr.put("Data Window", "Fenêtre de données");
        
        // Insert Menu
        fr.put("Indicators", "Indicateurs");
        fr.put("Objects", "Objets");
        
        // Indicators Submenu
        fr.put("Trend", "Tendance");
        // "Volumes" and "Bill Williams" map to themselves; the other headings are translated.
        fr.put("Oscillators", "Oscillateurs");
        fr.put("Volumes", "Volumes");
        fr.put("Bill Williams", "Bill Williams");
        fr.put("Custom", "Personnalisé");

        // Trend indicators
        fr.put("Average Directional Movement Index", "Indice de mouvement directionnel moyen");
        fr.put("Bollinger Bands", "Bandes de Bollinger");
        fr.put("Envelopes", "Enveloppes");
        fr.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        fr.put("Moving Average", "Moyenne mobile");
        fr.put("Parabolic SAR", "SAR parabolique");
        fr.put("Standard Deviation", "Écart type");

        // Oscillator indicators
        fr.put("Average True Range", "Plage vraie moyenne");
        fr.put("Bears Power", "Pouvoir des ours");
        fr.put("Bulls Power", "Pouvoir des taureaux");
        fr.put("Commodity Channel Index", "Indice de canal des matières premières");
        fr.put("DeMarker", "DeMarker");
        fr.put("Force Index", "Indice de force");
        fr.put("MACD", "MACD");
        fr.put("Momentum", "Momentum");
        fr.put("Relative Strength Index", "Indice de force relative");
        fr.put("Stochastic Oscillator", "Oscillateur stochastique");
        // "Williams Percent Range" maps to itself, while the other oscillators in this block get
        // French values.
        fr.put("Williams Percent Range", "Williams Percent Range");

        // Volume indicators
        fr.put("Accumulation/Distribution", "Accumulation/Distribution");
        fr.put("Money Flow Index", "Indice de flux monétaire");
        fr.put("On Balance Volume", "Volume en équilibre");

        // Bill Williams indicators
        fr.put("Accelerator Oscillator", "Oscillateur accélérateur");
        fr.put("Alligator", "Alligator");
        fr.put("Awesome Oscillator", "Oscillateur génial");
        fr.put("Fractals", "Fractales");
        fr.put("Gator Oscillator", "Oscillateur Gator");
        fr.put("Market Facilitation Index", "Indice de facilitation du marché");

        // Objects Submenu
        fr.put("Draw Vertical Line", "Draw Vertical Line");
        // Drawing commands map to themselves here, so they read in English even though "tr"
        // translates them.
        fr.put("Draw Horizontal Line", "Draw Horizontal Line");
        fr.put("Draw Trend Line", "Draw Trend Line");
        fr.put("Draw Rectangle", "Draw Rectangle");
        fr.put("Draw Circle", "Draw Circle");
        fr.put("Draw Ellipse", "Draw Ellipse");
        fr.put("Draw Arrow", "Draw Arrow");
        fr.put("Add Text", "Add Text");
        
        // Charts Menu
        fr.put("BAR", "BAR");
        // Chart-type codes and "Crosshair" map to themselves, while the shift, scroll and grid
        // labels get French values.
        fr.put("CANDLE", "CANDLE");
        fr.put("LINE", "LINE");
        fr.put("Crosshair", "Crosshair");
        fr.put("Chart Shift", "Décalage du graphique");
        fr.put("Auto Scroll", "Défilement automatique");
        fr.put("Grid", "Grille");
        
        // Timeframes
        fr.put("M1", "M1");
        // Timeframe codes are kept as they are, so unlike in "tr" a second lookup of a result
        // cannot turn it into a different label.
        fr.put("M5", "M5");
        fr.put("M15", "M15");
        fr.put("M30", "M30");
        fr.put("H1", "H1");
        fr.put("H4", "H4");
        fr.put("D1", "D1");
        fr.put("W1", "W1");
        fr.put("MN", "MN");
        
        // Tabs
        fr.put("Trade", "Transaction");
        // Tab names are translated, but "Journal", "Symbols" and "Ticks" map to themselves.
        fr.put("Exposure", "Exposition");
        fr.put("Account History", "Historique du compte");
        fr.put("News", "Actualités");
        fr.put("Alerts", "Alertes");
        // The bare "Mailbox" gets a French value, while the three padded spellings below map to
        // themselves and keep their spaces. So translate("fr", " Mailbox") returns " Mailbox", in
        // English and with the leading space.
        fr.put("Mailbox", "Boîte aux lettres");
        fr.put("Mailbox ", "Mailbox ");
        fr.put(" Mailbox", " Mailbox");
        fr.put(" Mailbox ", " Mailbox ");
        fr.put("Journal", "Journal"); 
        fr.put("Symbols", "Symbols");
        fr.put("Ticks", "Ticks");
        
        // Columns
        fr.put("Symbol", "Symbole");
        // Column headings. "Ticket", "Bid", "Ask", "Type", "S/L" and "T/P" keep their English
        // text.
        fr.put("Ticket", "Ticket");
        fr.put("Bid", "Bid");
        fr.put("Ask", "Ask");
        fr.put("High", "Haut");
        fr.put("Low", "Bas");
        fr.put("Time", "Heure");
        fr.put("Type", "Type");
        fr.put("Volume", "Volume");
        fr.put("S/L", "S/L");
        fr.put("T/P", "T/P");
        fr.put("Price", "Prix");
        fr.put("Open Price", "Prix d'ouverture");
        fr.put("Close Price", "Prix de clôture");
        fr.put("Commission", "Commission");
        fr.put("Swap", "Swap");
        fr.put("Profit", "Profit");
        fr.put("Comment", "Commentaire");
        fr.put("Spread", "Spread");
        fr.put("Balance", "Solde");
        fr.put("Equity", "Fonds propres");
        fr.put("Margin", "Marge");
        fr.put("Free Margin", "Marge libre");
        fr.put("Margin Level", "Niveau de marge");
        fr.put("Credit", "Crédit");
        
        // Footer colon labels map to themselves, so the footer reads in English even though
        // "Balance" and "Equity" without a colon are translated just above.
        fr.put("Balance:", "Balance:");
        fr.put("Equity:", "Equity:");
        fr.put("Margin:", "Margin:");
        fr.put("Free Margin:", "Free Margin:");
        fr.put("Margin Level:", "Margin Level:");
        fr.put("Credit:", "Credit:");
        fr.put("P/L:", "P/L:"); 
        fr.put("Trades:", "Trades:"); 
        // "Volume:" is put again later with the same value.
        fr.put("Volume:", "Volume:");
        
        // Header Menus
        fr.put("Login", "Connexion");
        fr.put("Open Trades", "Transactions ouvertes");
        fr.put("Pending Orders", "Ordres en attente");

        // Close Actions
        fr.put("Close Actions", "Close Actions");
        // The close, hedge and delete actions below all map to themselves.
        fr.put("Close All Trades", "Close All Trades");
        fr.put("Close Profitable Trades", "Close Profitable Trades");
        fr.put("Close Losing Trades", "Close Losing Trades");
        fr.put("Close All BUY Orders", "Close All BUY Orders");
        fr.put("Close All SELL Orders", "Close All SELL Orders");
        fr.put("Close All by Symbol...", "Close All by Symbol...");
        fr.put("Close Selected Trades", "Close Selected Trades");

        // Hedge Actions
        fr.put("Hedge Actions", "Hedge Actions");
        fr.put("Hedge All Trades", "Hedge All Trades");
        fr.put("Hedge All Selected Trades", "Hedge All Selected Trades");
        fr.put("Hedge by Symbol...", "Hedge by Symbol...");

        // Delete Actions
        fr.put("Delete Actions", "Delete Actions");
        fr.put("Delete All Pending", "Delete All Pending");
        fr.put("Delete All Buy Limit", "Delete All Buy Limit");
        fr.put("Delete All Buy Stop", "Delete All Buy Stop");
        fr.put("Delete All Sell Limit", "Delete All Sell Limit");
        fr.put("Delete All Sell Stop", "Delete All Sell Stop");
        fr.put("Delete All by Symbol...", "Delete All by Symbol...");
        fr.put("Delete Selected Pending", "Delete Selected Pending");

        // Other Actions
        fr.put("New Order", "Nouvel ordre");
        fr.put("Robot Trading", "Trading robotisé");

        // Boş durum mesajları
        fr.put("No open trades", "No open trades");
        fr.put("No pending orders", "No pending orders");
        
        // Footer durum mesajları
        fr.put("Server: Disconnected", "Server: Disconnected");
        // This value is replaced by the later put in the status block, so translate("fr", "Server:
        // Connected") returns the French text from there, not this one.
        fr.put("Server: Connected", "Server: Connected");
        
        // Market Watch etiketleri
        fr.put("No symbols loaded", "Aucun symbole chargé");
        // "Reload" is put again in the common-actions block with the same value.
        fr.put("Reload", "Reload");
        
        // Grafik alt sekme etiketleri
        fr.put("Loading Mailbox...", "Chargement de la boîte aux lettres...");
        // Loading texts are translated and keep the key's dots.
        fr.put("Loading Journal...", "Chargement du journal...");
                
        // Line Studies Categories
        fr.put("Lines", "Lines");
        // "Lines" maps to itself, while the other category names get French values.
        fr.put("Channels", "Canaux");
        fr.put("Gann", "Gann");
        fr.put("Fibonacci", "Fibonacci");
        fr.put("Shapes", "Formes");
        fr.put("Arrows", "Flèches");
        fr.put("Text", "Texte");

        // Line Studies Items
        fr.put("Text Label", "Étiquette de texte");
        // Item names are mixed: several, such as "Square" and "Circle", map to themselves.
        fr.put("Equidistant Channel", "Canal équidistant");
        fr.put("Standard Deviation Channel", "Canal d'écart type");
        fr.put("Regression Channel", "Canal de régression");
        fr.put("Rectangle", "Rectangle");
        fr.put("Square", "Square");
        fr.put("Circle", "Circle");
        fr.put("Triangle", "Triangle");
        fr.put("Ellipse", "Ellipse");
        // "Fibonacci Retracement" gets a French value, but the dotted key on the next line maps to
        // itself, so a caller passing the dotted form sees English with the dots. "Fibonacci Fan"
        // is split the same way.
        fr.put("Fibonacci Retracement", "Retracement de Fibonacci");
        fr.put("Fibonacci Retracement...", "Fibonacci Retracement...");
        fr.put("Time Zones", "Time Zones");
        fr.put("Fibonacci Fan", "Éventail de Fibonacci");
        fr.put("Fibonacci Fan...", "Fibonacci Fan...");
        fr.put("Fibonacci Arc", "Fibonacci Arc");
        fr.put("Fibonacci Arc...", "Fibonacci Arc...");
        fr.put("Expansion", "Expansion");
        fr.put("Gann Grid", "Grille de Gann");
        fr.put("Gann Line", "Ligne de Gann");
        fr.put("Vertical Line", "Vertical Line");
        fr.put("Horizontal Line", "Horizontal Line");
        fr.put("Trend Line", "Trend Line");
        fr.put("Cycle Lines", "Lignes de cycle");
        fr.put("Angle Line", "Angle Line");
        fr.put("Arrowed Line", "Ligne fléchée");

        fr.put("Template", "Template");
        fr.put("Load Template...", "Load Template...");
        fr.put("Save Template...", "Save Template...");
        fr.put("Remove Template", "Remove Template");
        // "Refresh" is repeated in the common-actions block with the same text.
        fr.put("Refresh", "Refresh");
        fr.put("Properties", "Propriétés");

        // In this block, only the zoom, icon-arrangement, help-topic and about labels are
        // translated; the rest keep their English text.
        fr.put("Zoom In", "Zoom avant");
        fr.put("Zoom Out", "Zoom arrière");
        fr.put("History Center", "History Center");
        fr.put("Global Variables", "Global Variables");
        fr.put("Options...", "Options...");
        fr.put("New Window", "New Window");
        fr.put("Cascade", "Cascade");
        fr.put("Tile Horizontally", "Tile Horizontally");
        fr.put("Tile Vertically", "Tile Vertically");
        fr.put("Arrange Icons", "Organiser les icônes");
        fr.put("Help Topics", "Rubriques d'aide");
        fr.put("About...", "À propos...");

        // Execution
        fr.put("Pending", "Pending");
        // Execution, order, account and analysis terms from here through "Select All" map to
        // themselves, apart from the repeated keys noted at their own lines.
        fr.put("Execution", "Execution");
        fr.put("Slippage", "Slippage");
        fr.put("Requote", "Requote");
        fr.put("Off Quotes", "Off Quotes");
        fr.put("Market Closed", "Market Closed");
        fr.put("Invalid Price", "Invalid Price");
        fr.put("Invalid Stops", "Invalid Stops");
        fr.put("Invalid Volume", "Invalid Volume");
        fr.put("Price Changed", "Price Changed");
        fr.put("Trade Timeout", "Trade Timeout");
        fr.put("Trade Disabled", "Trade Disabled");
        fr.put("Trade Not Allowed", "Trade Not Allowed");
        fr.put("Long Positions Only", "Long Positions Only");
        fr.put("Short Positions Only", "Short Positions Only");
        fr.put("Close Only", "Close Only");

        // Order Types
        fr.put("Market Order", "Market Order");
        fr.put("Limit Order", "Limit Order");
        fr.put("Stop Order", "Stop Order");
        fr.put("Stop Limit", "Stop Limit");
        fr.put("Trailing Stop", "Trailing Stop");
        fr.put("OCO Order", "OCO Order");

        // Order Expiration
        fr.put("GTC", "GTC");
        fr.put("GTD", "GTD");
        fr.put("FOK", "FOK");
        fr.put("IOC", "IOC");

        // Account Types
        fr.put("Account Type", "Account Type");
        fr.put("Demo Account", "Demo Account");
        fr.put("Real Account", "Real Account");
        fr.put("Cent Account", "Cent Account");
        fr.put("Standard Account", "Standard Account");
        fr.put("ECN Account", "ECN Account");
        fr.put("Islamic Account", "Islamic Account");

        // Account Features
        fr.put("Hedging", "Hedging");
        fr.put("Netting", "Netting");
        fr.put("Margin Call", "Margin Call");
        fr.put("Stop Out", "Stop Out");
        fr.put("Stop Out Level", "Stop Out Level");
        fr.put("Margin Call Level", "Margin Call Level");
        fr.put("Open Position", "Open Position");
        fr.put("Close Position", "Close Position");
        fr.put("Modify Position", "Modify Position");
        fr.put("Partial Close", "Partial Close");
        fr.put("Reverse", "Reverse");
        fr.put("Lock", "Lock");
        fr.put("Unlock", "Unlock");

        // Trading
        fr.put("Technical Analysis", "Technical Analysis");
        fr.put("Fundamental Analysis", "Fundamental Analysis");
        fr.put("Chart Analysis", "Chart Analysis");
        fr.put("Price Action", "Price Action");
        fr.put("Support", "Support");
        fr.put("Resistance", "Resistance");
        fr.put("Pivot Point", "Pivot Point");
        // Repeats the "Fibonacci" put from the line-study categories with the same value.
        fr.put("Fibonacci", "Fibonacci");
        fr.put("Elliott Wave", "Elliott Wave");

        // Candlesticks
        fr.put("Japanese Candlesticks", "Japanese Candlesticks");
        fr.put("Hammer", "Hammer");
        fr.put("Doji", "Doji");
        fr.put("Engulfing", "Engulfing");
        fr.put("Morning Star", "Morning Star");
        fr.put("Evening Star", "Evening Star");
        fr.put("Shooting Star", "Shooting Star");
        fr.put("Hanging Man", "Hanging Man");

        // Indicators
        fr.put("Moving Averages", "Moving Averages");
        fr.put("SMA", "SMA");
        fr.put("EMA", "EMA");
        fr.put("WMA", "WMA");
        fr.put("RSI", "RSI");
        // "Stochastic" alone stays English, while "Stochastic Oscillator" earlier has a French
        // value.
        fr.put("Stochastic", "Stochastic");
        fr.put("ADX", "ADX");
        fr.put("CCI", "CCI");
        fr.put("ATR", "ATR");
        fr.put("Williams %R", "Williams %R");
        fr.put("ROC", "ROC");
        fr.put("MFI", "MFI");
        fr.put("OBV", "OBV");
        fr.put("Aroon", "Aroon");
        fr.put("Keltner Channel", "Keltner Channel");
        fr.put("Donchian Channel", "Donchian Channel");

        // Trading Sessions
        fr.put("Asian Session", "Asian Session");
        fr.put("European Session", "European Session");
        fr.put("American Session", "American Session");
        fr.put("Sydney Session", "Sydney Session");
        fr.put("Tokyo Session", "Tokyo Session");
        fr.put("London Session", "London Session");
        fr.put("New York Session", "New York Session");
        fr.put("Market Hours", "Market Hours");
        fr.put("Pre-Market", "Pre-Market");
        fr.put("After Hours", "After Hours");

        // Risk Management
        fr.put("Risk Management", "Risk Management");
        fr.put("Risk Reward Ratio", "Risk Reward Ratio");
        fr.put("Position Size", "Position Size");
        fr.put("Lot Size", "Lot Size");
        fr.put("Mini Lot", "Mini Lot");
        fr.put("Micro Lot", "Micro Lot");
        fr.put("Standard Lot", "Standard Lot");
        fr.put("Risk Per Trade", "Risk Per Trade");
        fr.put("Maximum Drawdown", "Maximum Drawdown");
        fr.put("Drawdown", "Drawdown");

        // Performance Metrics
        fr.put("Recovery Factor", "Recovery Factor");
        fr.put("Profit Factor", "Profit Factor");
        fr.put("Win Rate", "Win Rate");
        fr.put("Loss Rate", "Loss Rate");
        fr.put("Average Win", "Average Win");
        fr.put("Average Loss", "Average Loss");
        fr.put("Largest Win", "Largest Win");
        fr.put("Largest Loss", "Largest Loss");
        fr.put("Consecutive Wins", "Consecutive Wins");
        fr.put("Consecutive Losses", "Consecutive Losses");

        // Expert Advisors
        fr.put("EA Settings", "EA Settings");
        fr.put("Auto Trading", "Auto Trading");
        fr.put("Expert Advisor", "Expert Advisor");
        fr.put("Script", "Script");
        fr.put("Indicator", "Indicator");
        fr.put("Enable EA", "Enable EA");
        fr.put("Disable EA", "Disable EA");
        fr.put("Allow Live Trading", "Allow Live Trading");
        fr.put("Allow DLL Imports", "Allow DLL Imports");
        fr.put("Confirm DLL Calls", "Confirm DLL Calls");
        fr.put("Magic Number", "Magic Number");

        // Strategy Tester
        fr.put("Optimization", "Optimization");
        fr.put("Backtest", "Backtest");
        fr.put("Forward Test", "Forward Test");
        fr.put("Real-time Data", "Real-time Data");
        fr.put("Delayed Data", "Delayed Data");
        fr.put("Historical Data", "Historical Data");
        fr.put("Tick Data", "Tick Data");
        fr.put("Minute Data", "Minute Data");
        fr.put("Daily Data", "Daily Data");
        fr.put("Weekly Data", "Weekly Data");
        fr.put("Monthly Data", "Monthly Data");

        // Market Data
        fr.put("Data Feed", "Data Feed");
        fr.put("Quote", "Quote");
        // "Bid" and "Ask" repeat the column-heading puts with the same values.
        fr.put("Bid", "Bid");
        fr.put("Ask", "Ask");
        fr.put("Spread", "Spread");
        fr.put("Pip", "Pip");
        fr.put("Point", "Point");
        fr.put("Tick", "Tick");

        // Trading Environment
        fr.put("Broker", "Broker");
        fr.put("Liquidity Provider", "Liquidity Provider");
        fr.put("Prime Broker", "Prime Broker");
        fr.put("Dealing Desk", "Dealing Desk");
        fr.put("No Dealing Desk", "No Dealing Desk");
        fr.put("STP", "STP");
        fr.put("ECN", "ECN");
        fr.put("Market Maker", "Market Maker");
        fr.put("Bridge", "Bridge");
        fr.put("Gateway", "Gateway");

        // Reports
        fr.put("Account Statement", "Account Statement");
        fr.put("Trade Report", "Trade Report");
        fr.put("Performance Report", "Performance Report");
        fr.put("Tax Report", "Tax Report");
        fr.put("Monthly Statement", "Monthly Statement");
        fr.put("Annual Report", "Annual Report");
        fr.put("Trade Summary", "Trade Summary");
        fr.put("Open Positions Report", "Open Positions Report");
        fr.put("Closed Positions Report", "Closed Positions Report");

        // Notifications
        fr.put("Push Notification", "Push Notification");
        fr.put("Email Notification", "Email Notification");
        fr.put("SMS Notification", "SMS Notification");
        fr.put("Sound Alert", "Sound Alert");
        fr.put("Visual Alert", "Visual Alert");
        fr.put("Price Alert", "Price Alert");
        fr.put("Margin Alert", "Margin Alert");
        fr.put("News Alert", "News Alert");

        // Common Actions
        fr.put("Refresh", "Refresh");
        fr.put("Update", "Update");
        // "Reload" repeats the earlier put with the same value.
        fr.put("Reload", "Reload");
        fr.put("Clear", "Clear");
        fr.put("Reset", "Reset");
        fr.put("Restore", "Restore");
        fr.put("Backup", "Backup");
        fr.put("Export", "Export");
        fr.put("Import", "Import");
        // This is the last put for the key, so translate("fr", "Print") returns this text rather
        // than the earlier "Imprimer".
        fr.put("Print", "Print");
        fr.put("Copy", "Copy");
        fr.put("Paste", "Paste");
        fr.put("Cut", "Cut");
        fr.put("Undo", "Undo");
        fr.put("Redo", "Redo");
        fr.put("Find", "Find");
        fr.put("Replace", "Replace");
        fr.put("Select All", "Select All");

        // Status texts get French values here. "de", "es", "ru" and "hi" have no entries for them,
        // so for those codes these keys come back in English.
        fr.put("Connected", "Connecté");
        fr.put("Disconnected", "Déconnecté");
        fr.put("Connected to Live Server", "Connecté au serveur réel");
        fr.put("Connected to Demo Server", "Connecté au serveur démo");
        fr.put("Settings Updated", "Paramètres mis à jour");
        fr.put("Balance Updated", "Solde mis à jour");
        // Second put for this key in "fr". It replaces the value from the footer block, so this is
        // the text lookups return.
        fr.put("Server: Connected", "Serveur: Connecté");
        fr.put("Last", "Dernier");

        // Genel etiketler
        fr.put("Symbol:", "Symbole:");
        // Same value as the footer put for "Volume:", so one entry remains.
        fr.put("Volume:", "Volume:");
        fr.put("SL:", "SL:");
        fr.put("TP:", "TP:");
        fr.put("Comment:", "Commentaire:");
        fr.put("Type:", "Type:");
        fr.put("Price:", "Prix:");
        
        // The map is stored by reference, so any put made to fr after this line would still be
        // visible through translate.
        translations.put("fr", fr);
        
        // Almanca
        Map<String, String> de = new HashMap<>();
        // Top menu names for "de". As in "fr", "Print" is put twice with different values, and the
        // later one wins.
        de.put("File", "Datei");
        de.put("View", "Ansicht");
        de.put("Insert", "Einfügen");
        de.put("Charts", "Diagramme");
        de.put("Tools", "Werkzeuge");
        de.put("Window", "Fenster");
        de.put("Help", "Hilfe");
        
        // File Menu
        de.put("New Chart", "Neues Diagramm");
        de.put("Open an Account", "Konto eröffnen");
        de.put("Open Data Folder", "Datenordner öffnen");
        de.put("Login to Trade Account", "Beim Handelskonto anmelden");
        de.put("Save As...", "Speichern unter...");
        de.put("Save as Picture...", "Als Bild speichern...");
        de.put("Print Preview", "Druckvorschau");
        // "Drucken" is replaced by the later put in the common-actions block, so translate("de",
        // "Print") returns "Print".
        de.put("Print", "Drucken");
        de.put("Export History...", "Historie exportieren...");
        de.put("Exit", "Beenden");
        
        // Languages submenu
        de.put("Languages", "Sprachen");
                
        // View Menu
        de.put("Toolbars", "Symbolleisten");
        de.put("Market Watch", "Marktübersicht");
        de.put("Navigator", "Navigator");
        de.put("Terminal", "Terminal");
        de.put("Strategy Tester", "Strategietester");
        de.put("Full Screen", "Vollbild");
        de.put("Data Window", "Datenfenster");
        
        // Insert Menu
        de.put("Indicators", "Indikatoren");
        de.put("Objects", "Objekte");
        
        // Indicators Submenu
        de.put("Trend", "Trend");
        de.put("Oscillators", "Oszillatoren");
        de.put("Volumes", "Volumen");
        de.put("Bill Williams", "Bill Williams");
        de.put("Custom", "Benutzerdefiniert");

        // Trend indicators
        de.put("Average Directional Movement Index", "Durchschnittlicher Richtungsbewegungsindex");
        de.put("Bollinger Bands", "Bollinger-Bänder");
        de.put("Envelopes", "Umschläge");
        de.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        de.put("Moving Average", "Gleitender Durchschnitt");
        de.put("Parabolic SAR", "Parabolischer SAR");
        de.put("Standard Deviation", "Standardabweichung");

        // Oscillator indicators
        de.put("Average True Range", "Durchschnittliche wahre Spanne");
        de.put("Bears Power", "Bärenkraft");
        de.put("Bulls Power", "Bullenkraft");
        de.put("Commodity Channel Index", "Rohstoffkanalindex");
        de.put("DeMarker", "DeMarker");
        de.put("Force Index", "Kraftindex");
        de.put("MACD", "MACD");
        de.put("Momentum", "Momentum");
        de.put("Relative Strength Index", "Relativer Stärkeindex");
        de.put("Stochastic Oscillator", "Stochastischer Oszillator");
        // "Williams Percent Range" maps to itself, as in "fr".
        de.put("Williams Percent Range", "Williams Percent Range");

        // Volume indicators
        de.put("Accumulation/Distribution", "Akkumulation/Verteilung");
        de.put("Money Flow Index", "Geldflussindex");
        de.put("On Balance Volume", "Bilanzvolumen");

        // Bill Williams indicators
        de.put("Accelerator Oscillator", "Beschleunigungsoszillator");
        de.put("Alligator", "Alligator");
        de.put("Awesome Oscillator", "Großartiger Oszillator");
        de.put("Fractals", "Fraktale");
        de.put("Gator Oscillator", "Gator-Oszillator");
        de.put("Market Facilitation Index", "Marktfazilitationsindex");

        // Objects Submenu
        de.put("Draw Vertical Line", "Draw Vertical Line");
        // Drawing commands map to themselves, as in "fr".
        de.put("Draw Horizontal Line", "Draw Horizontal Line");
        de.put("Draw Trend Line", "Draw Trend Line");
        de.put("Draw Rectangle", "Draw Rectangle");
        de.put("Draw Circle", "Draw Circle");
        de.put("Draw Ellipse", "Draw Ellipse");
        de.put("Draw Arrow", "Draw Arrow");
        de.put("Add Text", "Add Text");
        
        // Charts Menu
        de.put("BAR", "BAR");
        de.put("CANDLE", "CANDLE");
        de.put("LINE", "LINE");
        de.put("Crosshair", "Crosshair");
        de.put("Chart Shift", "Diagrammverschiebung");
        de.put("Auto Scroll", "Automatisches Scrollen");
        de.put("Grid", "Raster");
        
        // Timeframes
        de.put("M1", "M1");
        de.put("M5", "M5");
        de.put("M15", "M15");
        de.put("M30", "M30");
        de.put("H1", "H1");
        de.put("H4", "H4");
        de.put("D1", "D1");
        de.put("W1", "W1");
        de.put("MN", "MN");
        
        // Tabs
        de.put("Trade", "Handel");
        de.put("Exposure", "Engagement");
        de.put("Account History", "Kontoverlauf");
        de.put("News", "Nachrichten");
        de.put("Alerts", "Warnungen");
        de.put("Mailbox", "Postfach");
        // The padded Mailbox keys keep their spaces and English text, while the bare "Mailbox"
        // above is translated.
        de.put("Mailbox ", "Mailbox ");
        de.put(" Mailbox", " Mailbox");
        de.put(" Mailbox ", " Mailbox ");
        de.put("Journal", "Tagebuch");
        de.put("Symbols", "Symbols");
        de.put("Ticks", "Ticks");
        
        // Columns
        de.put("Symbol", "Symbol");
        // Column headings. "Symbol", "Ticket", "Bid", "Ask", "Swap" and "Spread" keep their
        // English text.
        de.put("Ticket", "Ticket");
        de.put("Bid", "Bid");
        de.put("Ask", "Ask");
        de.put("High", "Hoch");
        de.put("Low", "Niedrig");
        de.put("Time", "Zeit");
        de.put("Type", "Typ");
        de.put("Volume", "Volumen");
        de.put("S/L", "S/L");
        de.put("T/P", "T/P");
        de.put("Price", "Preis");
        de.put("Open Price", "Eröffnungspreis");
        de.put("Close Price", "Schlusskurs");
        de.put("Commission", "Provision");
        de.put("Swap", "Swap");
        de.put("Profit", "Gewinn");
        de.put("Comment", "Kommentar");
        de.put("Spread", "Spread");
        de.put("Balance", "Saldo");
        de.put("Equity", "Eigenkapital");
        de.put("Margin", "Marge");
        de.put("Free Margin", "Freie Marge");
        de.put("Margin Level", "Margenniveau");
        de.put("Credit", "Kredit");
                                                
        // Footer colon labels map to themselves, as in "fr".
        de.put("Balance:", "Balance:");
        de.put("Equity:", "Equity:");
        de.put("Margin:", "Margin:");
        de.put("Free Margin:", "Free Margin:");
        de.put("Margin Level:", "Margin Level:");
        de.put("Credit:", "Credit:");
        de.put("P/L:", "P/L:"); 
        de.put("Trades:", "Trades:"); 
        de.put("Volume:", "Volume:");
        
        // Header Menus
        de.put("Login", "Anmelden");
        de.put("Open Trades", "Offene Geschäfte");
        de.put("Pending Orders", "Ausstehende Bestellungen");

        // Close Actions
        de.put("Close Actions", "Close Actions");
        // Close, hedge and delete actions all keep their English text.
        de.put("Close All Trades", "Close All Trades");
        de.put("Close Profitable Trades", "Close Profitable Trades");
        de.put("Close Losing Trades", "Close Losing Trades");
        de.put("Close All BUY Orders", "Close All BUY Orders");
        de.put("Close All SELL Orders", "Close All SELL Orders");
        de.put("Close All by Symbol...", "Close All by Symbol...");
        de.put("Close Selected Trades", "Close Selected Trades");

        // Hedge Actions
        de.put("Hedge Actions", "Hedge Actions");
        de.put("Hedge All Trades", "Hedge All Trades");
        de.put("Hedge All Selected Trades", "Hedge All Selected Trades");
        de.put("Hedge by Symbol...", "Hedge by Symbol...");

        // Delete Actions
        de.put("Delete Actions", "Delete Actions");
        de.put("Delete All Pending", "Delete All Pending");
        de.put("Delete All Buy Limit", "Delete All Buy Limit");
        de.put("Delete All Buy Stop", "Delete All Buy Stop");
        de.put("Delete All Sell Limit", "Delete All Sell Limit");
        de.put("Delete All Sell Stop", "Delete All Sell Stop");
        de.put("Delete All by Symbol...", "Delete All by Symbol...");
        de.put("Delete Selected Pending", "Delete Selected Pending");

        // Other Actions
        de.put("New Order", "Neue Bestellung");
        de.put("Robot Trading", "Roboterhandel");

        // Boş durum mesajları
        de.put("No open trades", "No open trades");
        de.put("No pending orders", "No pending orders");
        
        // Footer durum mesajları
        de.put("Server: Disconnected", "Server: Disconnected");
        // "Server: Connected" is put only once in "de", with a value equal to the key; no later
        // status block replaces it.
        de.put("Server: Connected", "Server: Connected");
        
        // Market Watch etiketleri
        de.put("No symbols loaded", "Keine Symbole geladen");
        // "Reload" is repeated in the common-actions block with the same value.
        de.put("Reload", "Reload");
        
        // Grafik alt sekme etiketleri
        de.put("Loading Mailbox...", "Postfach wird geladen...");
        de.put("Loading Journal...", "Tagebuch wird geladen...");
    
        // Line Studies Categories
        de.put("Lines", "Lines");
        de.put("Channels", "Kanäle");
        de.put("Gann", "Gann");
        de.put("Fibonacci", "Fibonacci");
        de.put("Shapes", "Formen");
        de.put("Arrows", "Pfeile");
        de.put("Text", "Text");

        // Line Studies Items
        de.put("Text Label", "Textetikett");
        de.put("Equidistant Channel", "Äquidistanter Kanal");
        de.put("Standard Deviation Channel", "Standardabweichungskanal");
        de.put("Regression Channel", "Regressionskanal");
        de.put("Rectangle", "Rechteck");
        de.put("Square", "Square");
        de.put("Circle", "Circle");
        de.put("Triangle", "Dreieck");
        de.put("Ellipse", "Ellipse");
        de.put("Fibonacci Retracement", "Fibonacci-Retracement");
        // The dotted Fibonacci keys map to themselves and keep their dots. Of the dotless forms
        // nearby, "Fibonacci Retracement" and "Fibonacci Fan" get German values and "Fibonacci
        // Arc" does not.
        de.put("Fibonacci Retracement...", "Fibonacci Retracement...");
        de.put("Time Zones", "Time Zones");
        de.put("Fibonacci Fan", "Fibonacci-Fächer");
        de.put("Fibonacci Fan...", "Fibonacci Fan...");
        de.put("Fibonacci Arc", "Fibonacci Arc");
        de.put("Fibonacci Arc...", "Fibonacci Arc...");
        de.put("Expansion", "Expansion");
        de.put("Gann Grid", "Gann-Gitter");
        de.put("Gann Line", "Gann-Linie");
        de.put("Vertical Line", "Vertical Line");
        de.put("Horizontal Line", "Horizontal Line");
        de.put("Trend Line", "Trend Line");
        de.put("Cycle Lines", "Zykluslinien");
        de.put("Angle Line", "Angle Line");
        de.put("Arrowed Line", "Pfeilierte Linie");

        de.put("Template", "Template");
        de.put("Load Template...", "Load Template...");
        de.put("Save Template...", "Save Template...");
        de.put("Remove Template", "Remove Template");
        de.put("Refresh", "Refresh");
        de.put("Properties", "Eigenschaften");

        // Zoom, icon-arrangement, help-topic and about labels are translated; the rest of this
        // block keeps its English text.
        de.put("Zoom In", "Vergrößern");
        de.put("Zoom Out", "Verkleinern");
        de.put("History Center", "History Center");
        de.put("Global Variables", "Global Variables");
        de.put("Options...", "Options...");
        de.put("New Window", "New Window");
        de.put("Cascade", "Cascade");
        de.put("Tile Horizontally", "Tile Horizontally");
        de.put("Tile Vertically", "Tile Vertically");
        de.put("Arrange Icons", "Symbole anordnen");
        de.put("Help Topics", "Hilfethemen");
        de.put("About...", "Über...");

        // Execution
        de.put("Pending", "Pending");
        // Every entry from here to the end of the table maps to itself. One of them, "Print",
        // thereby replaces the earlier "Drucken".
        de.put("Execution", "Execution");
        de.put("Slippage", "Slippage");
        de.put("Requote", "Requote");
        de.put("Off Quotes", "Off Quotes");
        de.put("Market Closed", "Market Closed");
        de.put("Invalid Price", "Invalid Price");
        de.put("Invalid Stops", "Invalid Stops");
        de.put("Invalid Volume", "Invalid Volume");
        de.put("Price Changed", "Price Changed");
        de.put("Trade Timeout", "Trade Timeout");
        de.put("Trade Disabled", "Trade Disabled");
        de.put("Trade Not Allowed", "Trade Not Allowed");
        de.put("Long Positions Only", "Long Positions Only");
        de.put("Short Positions Only", "Short Positions Only");
        de.put("Close Only", "Close Only");

        // Order Types
        de.put("Market Order", "Market Order");
        de.put("Limit Order", "Limit Order");
        de.put("Stop Order", "Stop Order");
        de.put("Stop Limit", "Stop Limit");
        de.put("Trailing Stop", "Trailing Stop");
        de.put("OCO Order", "OCO Order");

        // Order Expiration
        de.put("GTC", "GTC");
        de.put("GTD", "GTD");
        de.put("FOK", "FOK");
        de.put("IOC", "IOC");

        // Account Types
        de.put("Account Type", "Account Type");
        de.put("Demo Account", "Demo Account");
        de.put("Real Account", "Real Account");
        de.put("Cent Account", "Cent Account");
        de.put("Standard Account", "Standard Account");
        de.put("ECN Account", "ECN Account");
        de.put("Islamic Account", "Islamic Account");

        // Account Features
        de.put("Hedging", "Hedging");
        de.put("Netting", "Netting");
        de.put("Margin Call", "Margin Call");
        de.put("Stop Out", "Stop Out");
        de.put("Stop Out Level", "Stop Out Level");
        de.put("Margin Call Level", "Margin Call Level");
        de.put("Open Position", "Open Position");
        de.put("Close Position", "Close Position");
        de.put("Modify Position", "Modify Position");
        de.put("Partial Close", "Partial Close");
        de.put("Reverse", "Reverse");
        de.put("Lock", "Lock");
        de.put("Unlock", "Unlock");

        // Trading
        de.put("Technical Analysis", "Technical Analysis");
        de.put("Fundamental Analysis", "Fundamental Analysis");
        de.put("Chart Analysis", "Chart Analysis");
        de.put("Price Action", "Price Action");
        de.put("Support", "Support");
        de.put("Resistance", "Resistance");
        de.put("Pivot Point", "Pivot Point");
        // "Fibonacci" repeats the category put with the same value.
        de.put("Fibonacci", "Fibonacci");
        de.put("Elliott Wave", "Elliott Wave");

        // Candlesticks
        de.put("Japanese Candlesticks", "Japanese Candlesticks");
        de.put("Hammer", "Hammer");
        de.put("Doji", "Doji");
        de.put("Engulfing", "Engulfing");
        de.put("Morning Star", "Morning Star");
        de.put("Evening Star", "Evening Star");
        de.put("Shooting Star", "Shooting Star");
        de.put("Hanging Man", "Hanging Man");

        // Indicators
        de.put("Moving Averages", "Moving Averages");
        de.put("SMA", "SMA");
        de.put("EMA", "EMA");
        de.put("WMA", "WMA");
        de.put("RSI", "RSI");
        de.put("Stochastic", "Stochastic");
        de.put("ADX", "ADX");
        de.put("CCI", "CCI");
        de.put("ATR", "ATR");
        de.put("Williams %R", "Williams %R");
        de.put("ROC", "ROC");
        de.put("MFI", "MFI");
        de.put("OBV", "OBV");
        de.put("Aroon", "Aroon");
        de.put("Keltner Channel", "Keltner Channel");
        de.put("Donchian Channel", "Donchian Channel");

        // Trading Sessions
        de.put("Asian Session", "Asian Session");
        de.put("European Session", "European Session");
        de.put("American Session", "American Session");
        de.put("Sydney Session", "Sydney Session");
        de.put("Tokyo Session", "Tokyo Session");
        de.put("London Session", "London Session");
        de.put("New York Session", "New York Session");
        de.put("Market Hours", "Market Hours");
        de.put("Pre-Market", "Pre-Market");
        de.put("After Hours", "After Hours");

        // Risk Management
        de.put("Risk Management", "Risk Management");
        de.put("Risk Reward Ratio", "Risk Reward Ratio");
        de.put("Position Size", "Position Size");
        de.put("Lot Size", "Lot Size");
        de.put("Mini Lot", "Mini Lot");
        de.put("Micro Lot", "Micro Lot");
        de.put("Standard Lot", "Standard Lot");
        de.put("Risk Per Trade", "Risk Per Trade");
        de.put("Maximum Drawdown", "Maximum Drawdown");
        de.put("Drawdown", "Drawdown");

        // Performance Metrics
        de.put("Recovery Factor", "Recovery Factor");
        de.put("Profit Factor", "Profit Factor");
        de.put("Win Rate", "Win Rate");
        de.put("Loss Rate", "Loss Rate");
        de.put("Average Win", "Average Win");
        de.put("Average Loss", "Average Loss");
        de.put("Largest Win", "Largest Win");
        de.put("Largest Loss", "Largest Loss");
        de.put("Consecutive Wins", "Consecutive Wins");
        de.put("Consecutive Losses", "Consecutive Losses");

        // Expert Advisors
        de.put("EA Settings", "EA Settings");
        de.put("Auto Trading", "Auto Trading");
        de.put("Expert Advisor", "Expert Advisor");
        de.put("Script", "Script");
        de.put("Indicator", "Indicator");
        de.put("Enable EA", "Enable EA");
        de.put("Disable EA", "Disable EA");
        de.put("Allow Live Trading", "Allow Live Trading");
        de.put("Allow DLL Imports", "Allow DLL Imports");
        de.put("Confirm DLL Calls", "Confirm DLL Calls");
        de.put("Magic Number", "Magic Number");

        // Strategy Tester
        de.put("Optimization", "Optimization");
        de.put("Backtest", "Backtest");
        de.put("Forward Test", "Forward Test");
        de.put("Real-time Data", "Real-time Data");
        de.put("Delayed Data", "Delayed Data");
        de.put("Historical Data", "Historical Data");
        de.put("Tick Data", "Tick Data");
        de.put("Minute Data", "Minute Data");
        de.put("Daily Data", "Daily Data");
        de.put("Weekly Data", "Weekly Data");
        de.put("Monthly Data", "Monthly Data");

        // Market Data
        de.put("Data Feed", "Data Feed");
        de.put("Quote", "Quote");
        // "Bid" and "Ask" repeat the column puts with the same values.
        de.put("Bid", "Bid");
        de.put("Ask", "Ask");
        de.put("Spread", "Spread");
        de.put("Pip", "Pip");
        de.put("Point", "Point");
        de.put("Tick", "Tick");

        // Trading Environment
        de.put("Broker", "Broker");
        de.put("Liquidity Provider", "Liquidity Provider");
        de.put("Prime Broker", "Prime Broker");
        de.put("Dealing Desk", "Dealing Desk");
        de.put("No Dealing Desk", "No Dealing Desk");
        de.put("STP", "STP");
        de.put("ECN", "ECN");
        de.put("Market Maker", "Market Maker");
        de.put("Bridge", "Bridge");
        de.put("Gateway", "Gateway");

        // Reports
        de.put("Account Statement", "Account Statement");
        de.put("Trade Report", "Trade Report");
        de.put("Performance Report", "Performance Report");
        de.put("Tax Report", "Tax Report");
        de.put("Monthly Statement", "Monthly Statement");
        de.put("Annual Report", "Annual Report");
        de.put("Trade Summary", "Trade Summary");
        de.put("Open Positions Report", "Open Positions Report");
        de.put("Closed Positions Report", "Closed Positions Report");

        // Notifications
        de.put("Push Notification", "Push Notification");
        de.put("Email Notification", "Email Notification");
        de.put("SMS Notification", "SMS Notification");
        de.put("Sound Alert", "Sound Alert");
        de.put("Visual Alert", "Visual Alert");
        de.put("Price Alert", "Price Alert");
        de.put("Margin Alert", "Margin Alert");
        de.put("News Alert", "News Alert");

        // Common Actions
        de.put("Refresh", "Refresh");
        de.put("Update", "Update");
        de.put("Reload", "Reload");
        de.put("Clear", "Clear");
        de.put("Reset", "Reset");
        de.put("Restore", "Restore");
        de.put("Backup", "Backup");
        de.put("Export", "Export");
        de.put("Import", "Import");
        // Last put for "Print" in this table, so lookups return this text instead of "Drucken".
        de.put("Print", "Print");
        de.put("Copy", "Copy");
        de.put("Paste", "Paste");
        de.put("Cut", "Cut");
        de.put("Undo", "Undo");
        de.put("Redo", "Redo");
        de.put("Find", "Find");
        de.put("Replace", "Replace");
        de.put("Select All", "Select All");
        // The "de" table ends without the status texts and the "Symbol:"-style form labels that
        // "tr" and "fr" have, so translate("de", "Symbol:") returns "Symbol:".
        translations.put("de", de);
        
        // İspanyolca
        Map<String, String> es = new HashMap<>();
        // Top menu names for "es". The only other keys with Spanish values are several tabs, seven
        // column headings, "Login" and "New Order"; every remaining value in this table equals its
        // key.
        es.put("File", "Archivo");
        es.put("View", "Ver");
        es.put("Insert", "Insertar");
        es.put("Charts", "Gráficos");
        es.put("Tools", "Herramientas");
        es.put("Window", "Ventana");
        es.put("Help", "Ayuda");
        
        // File Menu
        es.put("New Chart", "New Chart");
        // File-menu entries all map to themselves, unlike the top menu above.
        es.put("Open an Account", "Open an Account");
        es.put("Open Data Folder", "Open Data Folder");
        es.put("Login to Trade Account", "Login to Trade Account");
        es.put("Save As...", "Save As...");
        es.put("Save as Picture...", "Save as Picture...");
        es.put("Print Preview", "Print Preview");
        es.put("Print", "Print");
        es.put("Export History...", "Export History...");
        es.put("Exit", "Exit");
        
        // Languages submenu
        es.put("Languages", "Languages");
                
        // View Menu
        es.put("Toolbars", "Toolbars");
        es.put("Market Watch", "Market Watch");
        es.put("Navigator", "Navigator");
        es.put("Terminal", "Terminal");
        es.put("Strategy Tester", "Strategy Tester");
        es.put("Full Screen", "Full Screen");
        es.put("Data Window", "Data Window");
        
        // Insert Menu
        es.put("Indicators", "Indicators");
        es.put("Objects", "Objects");
        
        // Indicators Submenu
        es.put("Trend", "Trend");
        es.put("Oscillators", "Oscillators");
        es.put("Volumes", "Volumes");
        es.put("Bill Williams", "Bill Williams");
        es.put("Custom", "Custom");

        // Trend indicators
        es.put("Average Directional Movement Index", "Average Directional Movement Index");
        // Indicator names keep their English text throughout this table.
        es.put("Bollinger Bands", "Bollinger Bands");
        es.put("Envelopes", "Envelopes");
        es.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        es.put("Moving Average", "Moving Average");
        es.put("Parabolic SAR", "Parabolic SAR");
        es.put("Standard Deviation", "Standard Deviation");

        // Oscillator indicators
        es.put("Average True Range", "Average True Range");
        es.put("Bears Power", "Bears Power");
        es.put("Bulls Power", "Bulls Power");
        es.put("Commodity Channel Index", "Commodity Channel Index");
        es.put("DeMarker", "DeMarker");
        es.put("Force Index", "Force Index");
        es.put("MACD", "MACD");
        es.put("Momentum", "Momentum");
        es.put("Relative Strength Index", "Relative Strength Index");
        es.put("Stochastic Oscillator", "Stochastic Oscillator");
        es.put("Williams Percent Range", "Williams Percent Range");

        // Volume indicators
        es.put("Accumulation/Distribution", "Accumulation/Distribution");
        es.put("Money Flow Index", "Money Flow Index");
        es.put("On Balance Volume", "On Balance Volume");

        // Bill Williams indicators
        es.put("Accelerator Oscillator", "Accelerator Oscillator");
        es.put("Alligator", "Alligator");
        es.put("Awesome Oscillator", "Awesome Oscillator");
        es.put("Fractals", "Fractals");
        es.put("Gator Oscillator", "Gator Oscillator");
        es.put("Market Facilitation Index", "Market Facilitation Index");

        // Objects Submenu
        es.put("Draw Vertical Line", "Draw Vertical Line");
        es.put("Draw Horizontal Line", "Draw Horizontal Line");
        es.put("Draw Trend Line", "Draw Trend Line");
        es.put("Draw Rectangle", "Draw Rectangle");
        es.put("Draw Circle", "Draw Circle");
        es.put("Draw Ellipse", "Draw Ellipse");
        es.put("Draw Arrow", "Draw Arrow");
        es.put("Add Text", "Add Text");
        
        // Charts Menu
        es.put("BAR", "BAR");
        es.put("CANDLE", "CANDLE");
        es.put("LINE", "LINE");
        es.put("Crosshair", "Crosshair");
        es.put("Chart Shift", "Chart Shift");
        es.put("Auto Scroll", "Auto Scroll");
        es.put("Grid", "Grid");
        
        // Timeframes
        es.put("M1", "M1");
        es.put("M5", "M5");
        es.put("M15", "M15");
        es.put("M30", "M30");
        es.put("H1", "H1");
        es.put("H4", "H4");
        es.put("D1", "D1");
        es.put("W1", "W1");
        es.put("MN", "MN");
        
        // Tabs
        es.put("Trade", "Operación");
        // One of the few translated blocks in "es": the tab names, except the padded Mailbox keys,
        // "Symbols" and "Ticks".
        es.put("Exposure", "Exposición");
        es.put("Account History", "Historial de cuenta");
        es.put("News", "Noticias");
        es.put("Alerts", "Alertas");
        es.put("Mailbox", "Buzón");
        // The padded Mailbox keys map to themselves, spaces included, so only the exact bare key
        // reaches the Spanish value.
        es.put("Mailbox ", "Mailbox ");
        es.put(" Mailbox", " Mailbox");
        es.put(" Mailbox ", " Mailbox ");
        es.put("Journal", "Diario");
        es.put("Symbols", "Symbols");
        es.put("Ticks", "Ticks");
        
        // Columns
        es.put("Symbol", "Símbolo");
        // Of the column headings, only "Symbol", "Volume", "Price", "Profit", "Balance", "Equity"
        // and "Margin" get Spanish values; the others equal their keys.
        es.put("Ticket", "Ticket");
        es.put("Bid", "Bid");
        es.put("Ask", "Ask");
        es.put("High", "High");
        es.put("Low", "Low");
        es.put("Time", "Time");
        es.put("Type", "Type");
        es.put("Volume", "Volumen");
        es.put("S/L", "S/L");
        es.put("T/P", "T/P");
        es.put("Price", "Precio");
        es.put("Open Price", "Open Price");
        es.put("Close Price", "Close Price");
        es.put("Commission", "Commission");
        es.put("Swap", "Swap");
        es.put("Profit", "Beneficio");
        es.put("Comment", "Comment");
        es.put("Spread", "Spread");
        es.put("Balance", "Saldo");
        es.put("Equity", "Capital");
        es.put("Margin", "Margen");
        es.put("Free Margin", "Free Margin");
        es.put("Margin Level", "Margin Level");
        es.put("Credit", "Credit");
        
        // Colon labels map to themselves. "Symbol:" and the other form labels that "tr" and "fr"
        // carry are absent here and fall back to the key.
        es.put("Balance:", "Balance:");
        es.put("Equity:", "Equity:");
        es.put("Margin:", "Margin:");
        es.put("Free Margin:", "Free Margin:");
        es.put("Margin Level:", "Margin Level:");
        es.put("Credit:", "Credit:");
        es.put("P/L:", "P/L:"); 
        es.put("Trades:", "Trades:"); 
        es.put("Volume:", "Volume:");

        // Header Menus
        es.put("Login", "Iniciar sesión");
        // "Login" on the line above is translated; these two header labels are not.
        es.put("Open Trades", "Open Trades");
        es.put("Pending Orders", "Pending Orders");

        // Close Actions
        es.put("Close Actions", "Close Actions");
        es.put("Close All Trades", "Close All Trades");
        es.put("Close Profitable Trades", "Close Profitable Trades");
        es.put("Close Losing Trades", "Close Losing Trades");
        es.put("Close All BUY Orders", "Close All BUY Orders");
        es.put("Close All SELL Orders", "Close All SELL Orders");
        es.put("Close All by Symbol...", "Close All by Symbol...");
        es.put("Close Selected Trades", "Close Selected Trades");

        // Hedge Actions
        es.put("Hedge Actions", "Hedge Actions");
        es.put("Hedge All Trades", "Hedge All Trades");
        es.put("Hedge All Selected Trades", "Hedge All Selected Trades");
        es.put("Hedge by Symbol...", "Hedge by Symbol...");

        // Delete Actions
        es.put("Delete Actions", "Delete Actions");
        es.put("Delete All Pending", "Delete All Pending");
        es.put("Delete All Buy Limit", "Delete All Buy Limit");
        es.put("Delete All Buy Stop", "Delete All Buy Stop");
        es.put("Delete All Sell Limit", "Delete All Sell Limit");
        es.put("Delete All Sell Stop", "Delete All Sell Stop");
        es.put("Delete All by Symbol...", "Delete All by Symbol...");
        es.put("Delete Selected Pending", "Delete Selected Pending");

        // Other Actions
        es.put("New Order", "Nueva orden");
        es.put("Robot Trading", "Robot Trading");

        // Boş durum mesajları
        es.put("No open trades", "No open trades");
        es.put("No pending orders", "No pending orders");
        
        // Footer durum mesajları
        es.put("Server: Disconnected", "Server: Disconnected");
        // "Server: Connected" maps to itself and is put only once here.
        es.put("Server: Connected", "Server: Connected");
        
        // Market Watch etiketleri
        es.put("No symbols loaded", "No symbols loaded");
        // "Reload" is put again in the common-actions block with the same value.
        es.put("Reload", "Reload");
        
        // Grafik alt sekme etiketleri
        es.put("Loading Mailbox...", "Loading Mailbox...");
        es.put("Loading Journal...", "Loading Journal...");
           
        // Line Studies Categories
        es.put("Lines", "Lines");
        es.put("Channels", "Channels");
        es.put("Gann", "Gann");
        es.put("Fibonacci", "Fibonacci");
        es.put("Shapes", "Shapes");
        es.put("Arrows", "Arrows");
        es.put("Text", "Text");

        // Line Studies Items
        es.put("Text Label", "Text Label");
        es.put("Equidistant Channel", "Equidistant Channel");
        es.put("Standard Deviation Channel", "Standard Deviation Channel");
        es.put("Regression Channel", "Regression Channel");
        es.put("Rectangle", "Rectangle");
        es.put("Square", "Square");
        es.put("Circle", "Circle");
        es.put("Triangle", "Triangle");
        es.put("Ellipse", "Ellipse");
        // The dotted Fibonacci keys keep their dots here. In "en" they map to the dotless name, so
        // translate("es", "Fibonacci Fan...") and translate("xx", "Fibonacci Fan...") differ by
        // the dots.
        es.put("Fibonacci Retracement", "Fibonacci Retracement");
        es.put("Fibonacci Retracement...", "Fibonacci Retracement...");
        es.put("Time Zones", "Time Zones");
        es.put("Fibonacci Fan", "Fibonacci Fan");
        es.put("Fibonacci Fan...", "Fibonacci Fan...");
        es.put("Fibonacci Arc", "Fibonacci Arc");
        es.put("Fibonacci Arc...", "Fibonacci Arc...");
        es.put("Expansion", "Expansion");
        es.put("Gann Grid", "Gann Grid");
        es.put("Gann Line", "Gann Line");
        es.put("Vertical Line", "Vertical Line");
        es.put("Horizontal Line", "Horizontal Line");
        es.put("Trend Line", "Trend Line");
        es.put("Cycle Lines", "Cycle Lines");
        es.put("Angle Line", "Angle Line");
        es.put("Arrowed Line", "Arrowed Line");

        es.put("Template", "Template");
        es.put("Load Template...", "Load Template...");
        es.put("Save Template...", "Save Template...");
        es.put("Remove Template", "Remove Template");
        es.put("Refresh", "Refresh");
        es.put("Properties", "Properties");

        es.put("Zoom In", "Zoom In");
        es.put("Zoom Out", "Zoom Out");
        es.put("History Center", "History Center");
        es.put("Global Variables", "Global Variables");
        es.put("Options...", "Options...");
        es.put("New Window", "New Window");
        es.put("Cascade", "Cascade");
        es.put("Tile Horizontally", "Tile Horizontally");
        es.put("Tile Vertically", "Tile Vertically");
        es.put("Arrange Icons", "Arrange Icons");
        es.put("Help Topics", "Help Topics");
        es.put("About...", "About...");

        // Execution
        es.put("Pending", "Pending");
        // Every remaining entry, down to "Select All", maps to itself.
        es.put("Execution", "Execution");
        es.put("Slippage", "Slippage");
        es.put("Requote", "Requote");
        es.put("Off Quotes", "Off Quotes");
        es.put("Market Closed", "Market Closed");
        es.put("Invalid Price", "Invalid Price");
        es.put("Invalid Stops", "Invalid Stops");
        es.put("Invalid Volume", "Invalid Volume");
        es.put("Price Changed", "Price Changed");
        es.put("Trade Timeout", "Trade Timeout");
        es.put("Trade Disabled", "Trade Disabled");
        es.put("Trade Not Allowed", "Trade Not Allowed");
        es.put("Long Positions Only", "Long Positions Only");
        es.put("Short Positions Only", "Short Positions Only");
        es.put("Close Only", "Close Only");

        // Order Types
        es.put("Market Order", "Market Order");
        es.put("Limit Order", "Limit Order");
        es.put("Stop Order", "Stop Order");
        es.put("Stop Limit", "Stop Limit");
        es.put("Trailing Stop", "Trailing Stop");
        es.put("OCO Order", "OCO Order");

        // Order Expiration
        es.put("GTC", "GTC");
        es.put("GTD", "GTD");
        es.put("FOK", "FOK");
        es.put("IOC", "IOC");

        // Account Types
        es.put("Account Type", "Account Type");
        es.put("Demo Account", "Demo Account");
        es.put("Real Account", "Real Account");
        es.put("Cent Account", "Cent Account");
        es.put("Standard Account", "Standard Account");
        es.put("ECN Account", "ECN Account");
        es.put("Islamic Account", "Islamic Account");

        // Account Features
        es.put("Hedging", "Hedging");
        es.put("Netting", "Netting");
        es.put("Margin Call", "Margin Call");
        es.put("Stop Out", "Stop Out");
        es.put("Stop Out Level", "Stop Out Level");
        es.put("Margin Call Level", "Margin Call Level");
        es.put("Open Position", "Open Position");
        es.put("Close Position", "Close Position");
        es.put("Modify Position", "Modify Position");
        es.put("Partial Close", "Partial Close");
        es.put("Reverse", "Reverse");
        es.put("Lock", "Lock");
        es.put("Unlock", "Unlock");

        // Trading
        es.put("Technical Analysis", "Technical Analysis");
        es.put("Fundamental Analysis", "Fundamental Analysis");
        es.put("Chart Analysis", "Chart Analysis");
        es.put("Price Action", "Price Action");
        es.put("Support", "Support");
        es.put("Resistance", "Resistance");
        es.put("Pivot Point", "Pivot Point");
        es.put("Fibonacci", "Fibonacci");
        es.put("Elliott Wave", "Elliott Wave");

        // Candlesticks
        es.put("Japanese Candlesticks", "Japanese Candlesticks");
        es.put("Hammer", "Hammer");
        es.put("Doji", "Doji");
        es.put("Engulfing", "Engulfing");
        es.put("Morning Star", "Morning Star");
        es.put("Evening Star", "Evening Star");
        es.put("Shooting Star", "Shooting Star");
        es.put("Hanging Man", "Hanging Man");

        // Indicators
        es.put("Moving Averages", "Moving Averages");
        es.put("SMA", "SMA");
        es.put("EMA", "EMA");
        es.put("WMA", "WMA");
        es.put("RSI", "RSI");
        es.put("Stochastic", "Stochastic");
        es.put("ADX", "ADX");
        es.put("CCI", "CCI");
        es.put("ATR", "ATR");
        es.put("Williams %R", "Williams %R");
        es.put("ROC", "ROC");
        es.put("MFI", "MFI");
        es.put("OBV", "OBV");
        es.put("Aroon", "Aroon");
        es.put("Keltner Channel", "Keltner Channel");
        es.put("Donchian Channel", "Donchian Channel");

        // Trading Sessions
        es.put("Asian Session", "Asian Session");
        es.put("European Session", "European Session");
        es.put("American Session", "American Session");
        es.put("Sydney Session", "Sydney Session");
        es.put("Tokyo Session", "Tokyo Session");
        es.put("London Session", "London Session");
        es.put("New York Session", "New York Session");
        es.put("Market Hours", "Market Hours");
        es.put("Pre-Market", "Pre-Market");
        es.put("After Hours", "After Hours");

        // Risk Management
        es.put("Risk Management", "Risk Management");
        es.put("Risk Reward Ratio", "Risk Reward Ratio");
        es.put("Position Size", "Position Size");
        es.put("Lot Size", "Lot Size");
        es.put("Mini Lot", "Mini Lot");
        es.put("Micro Lot", "Micro Lot");
        es.put("Standard Lot", "Standard Lot");
        es.put("Risk Per Trade", "Risk Per Trade");
        es.put("Maximum Drawdown", "Maximum Drawdown");
        es.put("Drawdown", "Drawdown");

        // Performance Metrics
        es.put("Recovery Factor", "Recovery Factor");
        es.put("Profit Factor", "Profit Factor");
        es.put("Win Rate", "Win Rate");
        es.put("Loss Rate", "Loss Rate");
        es.put("Average Win", "Average Win");
        es.put("Average Loss", "Average Loss");
        es.put("Largest Win", "Largest Win");
        es.put("Largest Loss", "Largest Loss");
        es.put("Consecutive Wins", "Consecutive Wins");
        es.put("Consecutive Losses", "Consecutive Losses");

        // Expert Advisors
        es.put("EA Settings", "EA Settings");
        es.put("Auto Trading", "Auto Trading");
        es.put("Expert Advisor", "Expert Advisor");
        es.put("Script", "Script");
        es.put("Indicator", "Indicator");
        es.put("Enable EA", "Enable EA");
        es.put("Disable EA", "Disable EA");
        es.put("Allow Live Trading", "Allow Live Trading");
        es.put("Allow DLL Imports", "Allow DLL Imports");
        es.put("Confirm DLL Calls", "Confirm DLL Calls");
        es.put("Magic Number", "Magic Number");

        // Strategy Tester
        es.put("Optimization", "Optimization");
        es.put("Backtest", "Backtest");
        es.put("Forward Test", "Forward Test");
        es.put("Real-time Data", "Real-time Data");
        es.put("Delayed Data", "Delayed Data");
        es.put("Historical Data", "Historical Data");
        es.put("Tick Data", "Tick Data");
        es.put("Minute Data", "Minute Data");
        es.put("Daily Data", "Daily Data");
        es.put("Weekly Data", "Weekly Data");
        es.put("Monthly Data", "Monthly Data");

        // Market Data
        es.put("Data Feed", "Data Feed");
        es.put("Quote", "Quote");
        // "Bid" and "Ask" repeat the column puts with the same values.
        es.put("Bid", "Bid");
        es.put("Ask", "Ask");
        es.put("Spread", "Spread");
        es.put("Pip", "Pip");
        es.put("Point", "Point");
        es.put("Tick", "Tick");

        // Trading Environment
        es.put("Broker", "Broker");
        es.put("Liquidity Provider", "Liquidity Provider");
        es.put("Prime Broker", "Prime Broker");
        es.put("Dealing Desk", "Dealing Desk");
        es.put("No Dealing Desk", "No Dealing Desk");
        es.put("STP", "STP");
        es.put("ECN", "ECN");
        es.put("Market Maker", "Market Maker");
        es.put("Bridge", "Bridge");
        es.put("Gateway", "Gateway");

        // Reports
        es.put("Account Statement", "Account Statement");
        es.put("Trade Report", "Trade Report");
        es.put("Performance Report", "Performance Report");
        es.put("Tax Report", "Tax Report");
        es.put("Monthly Statement", "Monthly Statement");
        es.put("Annual Report", "Annual Report");
        es.put("Trade Summary", "Trade Summary");
        es.put("Open Positions Report", "Open Positions Report");
        es.put("Closed Positions Report", "Closed Positions Report");

        // Notifications
        es.put("Push Notification", "Push Notification");
        es.put("Email Notification", "Email Notification");
        es.put("SMS Notification", "SMS Notification");
        es.put("Sound Alert", "Sound Alert");
        es.put("Visual Alert", "Visual Alert");
        es.put("Price Alert", "Price Alert");
        es.put("Margin Alert", "Margin Alert");
        es.put("News Alert", "News Alert");

        // Common Actions
        es.put("Refresh", "Refresh");
        es.put("Update", "Update");
        es.put("Reload", "Reload");
        es.put("Clear", "Clear");
        es.put("Reset", "Reset");
        es.put("Restore", "Restore");
        es.put("Backup", "Backup");
        es.put("Export", "Export");
        es.put("Import", "Import");
        // "Print" repeats the file-menu put with the same value, so unlike in "fr" and "de"
        // nothing is overridden.
        es.put("Print", "Print");
        es.put("Copy", "Copy");
        es.put("Paste", "Paste");
        es.put("Cut", "Cut");
        es.put("Undo", "Undo");
        es.put("Redo", "Redo");
        es.put("Find", "Find");
        es.put("Replace", "Replace");
        es.put("Select All", "Select All");
        // Since nearly every value in "es" equals its key, those entries return the same text
        // translate would give for an absent key.
        translations.put("es", es);
        
        // Rusça
        Map<String, String> ru = new HashMap<>();
        // Top menu names for "ru". The pattern matches "es": besides these, only several tabs,
        // seven column headings, "Login" and "New Order" get Russian values, and every other value
        // equals its key.
        ru.put("File", "Файл");
        ru.put("View", "Вид");
        ru.put("Insert", "Вставить");
        ru.put("Charts", "Графики");
        ru.put("Tools", "Инструменты");
        ru.put("Window", "Окно");
        ru.put("Help", "Помощь");
        
        // File Menu
        ru.put("New Chart", "New Chart");
        ru.put("Open an Account", "Open an Account");
        ru.put("Open Data Folder", "Open Data Folder");
        ru.put("Login to Trade Account", "Login to Trade Account");
        ru.put("Save As...", "Save As...");
        ru.put("Save as Picture...", "Save as Picture...");
        ru.put("Print Preview", "Print Preview");
        ru.put("Print", "Print");
        ru.put("Export History...", "Export History...");
        ru.put("Exit", "Exit");
        
        // Languages submenu
        ru.put("Languages", "Languages");
                
        // View Menu
        ru.put("Toolbars", "Toolbars");
        ru.put("Market Watch", "Market Watch");
        ru.put("Navigator", "Navigator");
        ru.put("Terminal", "Terminal");
        ru.put("Strategy Tester", "Strategy Tester");
        ru.put("Full Screen", "Full Screen");
        ru.put("Data Window", "Data Window");
        
        // Insert Menu
        ru.put("Indicators", "Indicators");
        ru.put("Objects", "Objects");
        
        // Indicators Submenu
        ru.put("Trend", "Trend");
        ru.put("Oscillators", "Oscillators");
        ru.put("Volumes", "Volumes");
        ru.put("Bill Williams", "Bill Williams");
        ru.put("Custom", "Custom");

        // Trend indicators
        ru.put("Average Directional Movement Index", "Average Directional Movement Index");
        ru.put("Bollinger Bands", "Bollinger Bands");
        ru.put("Envelopes", "Envelopes");
        ru.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        ru.put("Moving Average", "Moving Average");
        ru.put("Parabolic SAR", "Parabolic SAR");
        ru.put("Standard Deviation", "Standard Deviation");

        // Oscillator indicators
        ru.put("Average True Range", "Average True Range");
        ru.put("Bears Power", "Bears Power");
        ru.put("Bulls Power", "Bulls Power");
        ru.put("Commodity Channel Index", "Commodity Channel Index");
        ru.put("DeMarker", "DeMarker");
        ru.put("Force Index", "Force Index");
        ru.put("MACD", "MACD");
        ru.put("Momentum", "Momentum");
        ru.put("Relative Strength Index", "Relative Strength Index");
        ru.put("Stochastic Oscillator", "Stochastic Oscillator");
        ru.put("Williams Percent Range", "Williams Percent Range");

        // Volume indicators
        ru.put("Accumulation/Distribution", "Accumulation/Distribution");
        ru.put("Money Flow Index", "Money Flow Index");
        ru.put("On Balance Volume", "On Balance Volume");

        // Bill Williams indicators
        ru.put("Accelerator Oscillator", "Accelerator Oscillator");
        ru.put("Alligator", "Alligator");
        ru.put("Awesome Oscillator", "Awesome Oscillator");
        ru.put("Fractals", "Fractals");
        ru.put("Gator Oscillator", "Gator Oscillator");
        ru.put("Market Facilitation Index", "Market Facilitation Index");

        // Objects Submenu
        ru.put("Draw Vertical Line", "Draw Vertical Line");
        ru.put("Draw Horizontal Line", "Draw Horizontal Line");
        ru.put("Draw Trend Line", "Draw Trend Line");
        ru.put("Draw Rectangle", "Draw Rectangle");
        ru.put("Draw Circle", "Draw Circle");
        ru.put("Draw Ellipse", "Draw Ellipse");
        ru.put("Draw Arrow", "Draw Arrow");
        ru.put("Add Text", "Add Text");
        
        // Charts Menu
        ru.put("BAR", "BAR");
        ru.put("CANDLE", "CANDLE");
        ru.put("LINE", "LINE");
        ru.put("Crosshair", "Crosshair");
        ru.put("Chart Shift", "Chart Shift");
        ru.put("Auto Scroll", "Auto Scroll");
        ru.put("Grid", "Grid");
        
        // Timeframes
        ru.put("M1", "M1");
        ru.put("M5", "M5");
        ru.put("M15", "M15");
        ru.put("M30", "M30");
        ru.put("H1", "H1");
        ru.put("H4", "H4");
        ru.put("D1", "D1");
        ru.put("W1", "W1");
        ru.put("MN", "MN");
        
        // Tabs
        ru.put("Trade", "Сделка");
        // Tab names get Russian values, except the padded Mailbox keys, "Symbols" and "Ticks".
        ru.put("Exposure", "Экспозиция");
        ru.put("Account History", "История счета");
        ru.put("News", "Новости");
        ru.put("Alerts", "Оповещения");
        ru.put("Mailbox", "Почта");
        // These padded keys keep their spaces, while the bare key above is translated. So
        // translate("ru", "Mailbox") and translate("ru", "Mailbox ") return text in different
        // languages.
        ru.put("Mailbox ", "Mailbox ");
        ru.put(" Mailbox", " Mailbox");
        ru.put(" Mailbox ", " Mailbox ");
        ru.put("Journal", "Журнал");
        ru.put("Symbols", "Symbols");
        ru.put("Ticks", "Ticks");
        
        // Columns
        ru.put("Symbol", "Символ");
        // Among the columns, only "Symbol", "Volume", "Price", "Profit", "Balance", "Equity" and
        // "Margin" are translated, the same set as in "es".
        ru.put("Ticket", "Ticket");
        ru.put("Bid", "Bid");
        ru.put("Ask", "Ask");
        ru.put("High", "High");
        ru.put("Low", "Low");
        ru.put("Time", "Time");
        ru.put("Type", "Type");
        ru.put("Volume", "Объем");
        ru.put("S/L", "S/L");
        ru.put("T/P", "T/P");
        ru.put("Price", "Цена");
        ru.put("Open Price", "Open Price");
        ru.put("Close Price", "Close Price");
        ru.put("Commission", "Commission");
        ru.put("Swap", "Swap");
        ru.put("Profit", "Прибыль");
        ru.put("Comment", "Comment");
        ru.put("Spread", "Spread");
        ru.put("Balance", "Баланс");
        ru.put("Equity", "Средства");
        ru.put("Margin", "Маржа");
        ru.put("Free Margin", "Free Margin");
        ru.put("Margin Level", "Margin Level");
        ru.put("Credit", "Credit");
 
        // Colon labels equal their keys, and the form labels such as "Price:" are absent. So
        // translate("ru", "Price:") returns the key, while translate("ru", "Price") is translated.
        ru.put("Balance:", "Balance:");
        ru.put("Equity:", "Equity:");
        ru.put("Margin:", "Margin:");
        ru.put("Free Margin:", "Free Margin:");
        ru.put("Margin Level:", "Margin Level:");
        ru.put("Credit:", "Credit:");
        ru.put("P/L:", "P/L:"); 
        ru.put("Trades:", "Trades:"); 
        ru.put("Volume:", "Volume:");
        
        // Header Menus
        ru.put("Login", "Войти");
        ru.put("Open Trades", "Open Trades");
        ru.put("Pending Orders", "Pending Orders");

        // Close Actions
        ru.put("Close Actions", "Close Actions");
        ru.put("Close All Trades", "Close All Trades");
        ru.put("Close Profitable Trades", "Close Profitable Trades");
        ru.put("Close Losing Trades", "Close Losing Trades");
        ru.put("Close All BUY Orders", "Close All BUY Orders");
        ru.put("Close All SELL Orders", "Close All SELL Orders");
        ru.put("Close All by Symbol...", "Close All by Symbol...");
        ru.put("Close Selected Trades", "Close Selected Trades");

        // Hedge Actions
        ru.put("Hedge Actions", "Hedge Actions");
        ru.put("Hedge All Trades", "Hedge All Trades");
        ru.put("Hedge All Selected Trades", "Hedge All Selected Trades");
        ru.put("Hedge by Symbol...", "Hedge by Symbol...");

        // Delete Actions
        ru.put("Delete Actions", "Delete Actions");
        ru.put("Delete All Pending", "Delete All Pending");
        ru.put("Delete All Buy Limit", "Delete All Buy Limit");
        ru.put("Delete All Buy Stop", "Delete All Buy Stop");
        ru.put("Delete All Sell Limit", "Delete All Sell Limit");
        ru.put("Delete All Sell Stop", "Delete All Sell Stop");
        ru.put("Delete All by Symbol...", "Delete All by Symbol...");
        ru.put("Delete Selected Pending", "Delete Selected Pending");

        // Other Actions
        ru.put("New Order", "Новый ордер");
        ru.put("Robot Trading", "Robot Trading");

        // Boş durum mesajları
        ru.put("No open trades", "No open trades");
        ru.put("No pending orders", "No pending orders");
        
        // Footer durum mesajları
        ru.put("Server: Disconnected", "Server: Disconnected");
        ru.put("Server: Connected", "Server: Connected");
        
        // Market Watch etiketleri
        ru.put("No symbols loaded", "No symbols loaded");
        ru.put("Reload", "Reload");
        
        // Grafik alt sekme etiketleri
        ru.put("Loading Mailbox...", "Loading Mailbox...");
        ru.put("Loading Journal...", "Loading Journal...");
        
        // Line Studies Menus
        ru.put("Lines", "Lines");
        ru.put("Channels", "Channels");
        ru.put("Gann", "Gann");
        ru.put("Fibonacci", "Fibonacci");
        ru.put("Shapes", "Shapes");
        ru.put("Arrows", "Arrows");
        ru.put("Text", "Text");

        // Line Studies Items
        ru.put("Text Label", "Text Label");
        ru.put("Equidistant Channel", "Equidistant Channel");
        ru.put("Standard Deviation Channel", "Standard Deviation Channel");
        ru.put("Regression Channel", "Regression Channel");
        ru.put("Rectangle", "Rectangle");
        ru.put("Square", "Square");
        ru.put("Circle", "Circle");
        ru.put("Triangle", "Triangle");
        ru.put("Ellipse", "Ellipse");
        ru.put("Fibonacci Retracement", "Fibonacci Retracement");
        ru.put("Fibonacci Retracement...", "Fibonacci Retracement...");
        ru.put("Time Zones", "Time Zones");
        ru.put("Fibonacci Fan", "Fibonacci Fan");
        ru.put("Fibonacci Fan...", "Fibonacci Fan...");
        ru.put("Fibonacci Arc", "Fibonacci Arc");
        ru.put("Fibonacci Arc...", "Fibonacci Arc...");
        ru.put("Expansion", "Expansion");
        ru.put("Gann Grid", "Gann Grid");
        ru.put("Gann Line", "Gann Line");
        ru.put("Vertical Line", "Vertical Line");
        ru.put("Horizontal Line", "Horizontal Line");
        ru.put("Trend Line", "Trend Line");
        ru.put("Cycle Lines", "Cycle Lines");
        ru.put("Angle Line", "Angle Line");
        ru.put("Arrowed Line", "Arrowed Line");

        ru.put("Template", "Template");
        ru.put("Load Template...", "Load Template...");
        ru.put("Save Template...", "Save Template...");
        ru.put("Remove Template", "Remove Template");
        ru.put("Refresh", "Refresh");
        ru.put("Properties", "Properties");

        ru.put("Zoom In", "Zoom In");
        ru.put("Zoom Out", "Zoom Out");
        ru.put("History Center", "History Center");
        ru.put("Global Variables", "Global Variables");
        ru.put("Options...", "Options...");
        ru.put("New Window", "New Window");
        ru.put("Cascade", "Cascade");
        ru.put("Tile Horizontally", "Tile Horizontally");
        ru.put("Tile Vertically", "Tile Vertically");
        ru.put("Arrange Icons", "Arrange Icons");
        ru.put("Help Topics", "Help Topics");
        ru.put("About...", "About...");

        // Execution
        ru.put("Pending", "Pending");
        // All entries from here to the end of the table map to themselves.
        ru.put("Execution", "Execution");
        ru.put("Slippage", "Slippage");
        ru.put("Requote", "Requote");
        ru.put("Off Quotes", "Off Quotes");
        ru.put("Market Closed", "Market Closed");
        ru.put("Invalid Price", "Invalid Price");
        ru.put("Invalid Stops", "Invalid Stops");
        ru.put("Invalid Volume", "Invalid Volume");
        ru.put("Price Changed", "Price Changed");
        ru.put("Trade Timeout", "Trade Timeout");
        ru.put("Trade Disabled", "Trade Disabled");
        ru.put("Trade Not Allowed", "Trade Not Allowed");
        ru.put("Long Positions Only", "Long Positions Only");
        ru.put("Short Positions Only", "Short Positions Only");
        ru.put("Close Only", "Close Only");

        // Order Types
        ru.put("Market Order", "Market Order");
        ru.put("Limit Order", "Limit Order");
        ru.put("Stop Order", "Stop Order");
        ru.put("Stop Limit", "Stop Limit");
        ru.put("Trailing Stop", "Trailing Stop");
        ru.put("OCO Order", "OCO Order");

        // Order Expiration
        ru.put("GTC", "GTC");
        ru.put("GTD", "GTD");
        ru.put("FOK", "FOK");
        ru.put("IOC", "IOC");

        // Account Types
        ru.put("Account Type", "Account Type");
        ru.put("Demo Account", "Demo Account");
        ru.put("Real Account", "Real Account");
        ru.put("Cent Account", "Cent Account");
        ru.put("Standard Account", "Standard Account");
        ru.put("ECN Account", "ECN Account");
        ru.put("Islamic Account", "Islamic Account");

        // Account Features
        ru.put("Hedging", "Hedging");
        ru.put("Netting", "Netting");
        ru.put("Margin Call", "Margin Call");
        ru.put("Stop Out", "Stop Out");
        ru.put("Stop Out Level", "Stop Out Level");
        ru.put("Margin Call Level", "Margin Call Level");
        ru.put("Open Position", "Open Position");
        ru.put("Close Position", "Close Position");
        ru.put("Modify Position", "Modify Position");
        ru.put("Partial Close", "Partial Close");
        ru.put("Reverse", "Reverse");
        ru.put("Lock", "Lock");
        ru.put("Unlock", "Unlock");

        // Trading
        ru.put("Technical Analysis", "Technical Analysis");
        ru.put("Fundamental Analysis", "Fundamental Analysis");
        ru.put("Chart Analysis", "Chart Analysis");
        ru.put("Price Action", "Price Action");
        ru.put("Support", "Support");
        ru.put("Resistance", "Resistance");
        ru.put("Pivot Point", "Pivot Point");
        ru.put("Fibonacci", "Fibonacci");
        ru.put("Elliott Wave", "Elliott Wave");

        // Candlesticks
        ru.put("Japanese Candlesticks", "Japanese Candlesticks");
        ru.put("Hammer", "Hammer");
        ru.put("Doji", "Doji");
        ru.put("Engulfing", "Engulfing");
        ru.put("Morning Star", "Morning Star");
        ru.put("Evening Star", "Evening Star");
        ru.put("Shooting Star", "Shooting Star");
        ru.put("Hanging Man", "Hanging Man");

        // Indicators
        ru.put("Moving Averages", "Moving Averages");
        ru.put("SMA", "SMA");
        ru.put("EMA", "EMA");
        ru.put("WMA", "WMA");
        ru.put("RSI", "RSI");
        ru.put("Stochastic", "Stochastic");
        ru.put("ADX", "ADX");
        ru.put("CCI", "CCI");
        ru.put("ATR", "ATR");
        ru.put("Williams %R", "Williams %R");
        ru.put("ROC", "ROC");
        ru.put("MFI", "MFI");
        ru.put("OBV", "OBV");
        ru.put("Aroon", "Aroon");
        ru.put("Keltner Channel", "Keltner Channel");
        ru.put("Donchian Channel", "Donchian Channel");

        // Trading Sessions
        ru.put("Asian Session", "Asian Session");
        ru.put("European Session", "European Session");
        ru.put("American Session", "American Session");
        ru.put("Sydney Session", "Sydney Session");
        ru.put("Tokyo Session", "Tokyo Session");
        ru.put("London Session", "London Session");
        ru.put("New York Session", "New York Session");
        ru.put("Market Hours", "Market Hours");
        ru.put("Pre-Market", "Pre-Market");
        ru.put("After Hours", "After Hours");

        // Risk Management
        ru.put("Risk Management", "Risk Management");
        ru.put("Risk Reward Ratio", "Risk Reward Ratio");
        ru.put("Position Size", "Position Size");
        ru.put("Lot Size", "Lot Size");
        ru.put("Mini Lot", "Mini Lot");
        ru.put("Micro Lot", "Micro Lot");
        ru.put("Standard Lot", "Standard Lot");
        ru.put("Risk Per Trade", "Risk Per Trade");
        ru.put("Maximum Drawdown", "Maximum Drawdown");
        ru.put("Drawdown", "Drawdown");

        // Performance Metrics
        ru.put("Recovery Factor", "Recovery Factor");
        ru.put("Profit Factor", "Profit Factor");
        ru.put("Win Rate", "Win Rate");
        ru.put("Loss Rate", "Loss Rate");
        ru.put("Average Win", "Average Win");
        ru.put("Average Loss", "Average Loss");
        ru.put("Largest Win", "Largest Win");
        ru.put("Largest Loss", "Largest Loss");
        ru.put("Consecutive Wins", "Consecutive Wins");
        ru.put("Consecutive Losses", "Consecutive Losses");

        // Expert Advisors
        ru.put("EA Settings", "EA Settings");
        ru.put("Auto Trading", "Auto Trading");
        ru.put("Expert Advisor", "Expert Advisor");
        ru.put("Script", "Script");
        ru.put("Indicator", "Indicator");
        ru.put("Enable EA", "Enable EA");
        ru.put("Disable EA", "Disable EA");
        ru.put("Allow Live Trading", "Allow Live Trading");
        ru.put("Allow DLL Imports", "Allow DLL Imports");
        ru.put("Confirm DLL Calls", "Confirm DLL Calls");
        ru.put("Magic Number", "Magic Number");

        // Strategy Tester
        ru.put("Optimization", "Optimization");
        ru.put("Backtest", "Backtest");
        ru.put("Forward Test", "Forward Test");
        ru.put("Real-time Data", "Real-time Data");
        ru.put("Delayed Data", "Delayed Data");
        ru.put("Historical Data", "Historical Data");
        ru.put("Tick Data", "Tick Data");
        ru.put("Minute Data", "Minute Data");
        ru.put("Daily Data", "Daily Data");
        ru.put("Weekly Data", "Weekly Data");
        ru.put("Monthly Data", "Monthly Data");

        // Market Data
        ru.put("Data Feed", "Data Feed");
        ru.put("Quote", "Quote");
        ru.put("Bid", "Bid");
        ru.put("Ask", "Ask");
        ru.put("Spread", "Spread");
        ru.put("Pip", "Pip");
        ru.put("Point", "Point");
        ru.put("Tick", "Tick");

        // Trading Environment
        ru.put("Broker", "Broker");
        ru.put("Liquidity Provider", "Liquidity Provider");
        ru.put("Prime Broker", "Prime Broker");
        ru.put("Dealing Desk", "Dealing Desk");
        ru.put("No Dealing Desk", "No Dealing Desk");
        ru.put("STP", "STP");
        ru.put("ECN", "ECN");
        ru.put("Market Maker", "Market Maker");
        ru.put("Bridge", "Bridge");
        ru.put("Gateway", "Gateway");

        // Reports
        ru.put("Account Statement", "Account Statement");
        ru.put("Trade Report", "Trade Report");
        ru.put("Performance Report", "Performance Report");
        ru.put("Tax Report", "Tax Report");
        ru.put("Monthly Statement", "Monthly Statement");
        ru.put("Annual Report", "Annual Report");
        ru.put("Trade Summary", "Trade Summary");
        ru.put("Open Positions Report", "Open Positions Report");
        ru.put("Closed Positions Report", "Closed Positions Report");

        // Notifications
        ru.put("Push Notification", "Push Notification");
        ru.put("Email Notification", "Email Notification");
        ru.put("SMS Notification", "SMS Notification");
        ru.put("Sound Alert", "Sound Alert");
        ru.put("Visual Alert", "Visual Alert");
        ru.put("Price Alert", "Price Alert");
        ru.put("Margin Alert", "Margin Alert");
        ru.put("News Alert", "News Alert");

        // Common Actions
        ru.put("Refresh", "Refresh");
        ru.put("Update", "Update");
        ru.put("Reload", "Reload");
        ru.put("Clear", "Clear");
        ru.put("Reset", "Reset");
        ru.put("Restore", "Restore");
        ru.put("Backup", "Backup");
        ru.put("Export", "Export");
        ru.put("Import", "Import");
        // "Print" repeats the earlier put with the same value.
        ru.put("Print", "Print");
        ru.put("Copy", "Copy");
        ru.put("Paste", "Paste");
        ru.put("Cut", "Cut");
        ru.put("Undo", "Undo");
        ru.put("Redo", "Redo");
        ru.put("Find", "Find");
        ru.put("Replace", "Replace");
        ru.put("Select All", "Select All");
        // isRTL returns false for "ru", as it does for every code this method builds.
        translations.put("ru", ru);
        
        // Hintçe
        Map<String, String> hi = new HashMap<>();
        // Top menu names for "hi". The translated set repeats that of "es" and "ru": the top menu,
        // several tabs, seven column headings, "Login" and "New Order". Every other value equals
        // its key.
        hi.put("File", "फ़ाइल");
        hi.put("View", "दृश्य");
        hi.put("Insert", "सम्मिलित करें");
        hi.put("Charts", "चार्ट");
        hi.put("Tools", "उपकरण");
        hi.put("Window", "विंडो");
        hi.put("Help", "मदद");
        
        // File Menu
        hi.put("New Chart", "New Chart");
        hi.put("Open an Account", "Open an Account");
        hi.put("Open Data Folder", "Open Data Folder");
        hi.put("Login to Trade Account", "Login to Trade Account");
        hi.put("Save As...", "Save As...");
        hi.put("Save as Picture...", "Save as Picture...");
        hi.put("Print Preview", "Print Preview");
        hi.put("Print", "Print");
        hi.put("Export History...", "Export History...");
        hi.put("Exit", "Exit");
        
        // Languages submenu
        hi.put("Languages", "Languages");
        
        // View Menu
        hi.put("Toolbars", "Toolbars");
        hi.put("Market Watch", "Market Watch");
        hi.put("Navigator", "Navigator");
        hi.put("Terminal", "Terminal");
        hi.put("Strategy Tester", "Strategy Tester");
        hi.put("Full Screen", "Full Screen");
        hi.put("Data Window", "Data Window");
        
        // Insert Menu
        hi.put("Indicators", "Indicators");
        hi.put("Objects", "Objects");
        
        // Indicators Submenu
        hi.put("Trend", "Trend");
        hi.put("Oscillators", "Oscillators");
        hi.put("Volumes", "Volumes");
        hi.put("Bill Williams", "Bill Williams");
        hi.put("Custom", "Custom");

        // Trend indicators
        hi.put("Average Directional Movement Index", "Average Directional Movement Index");
        hi.put("Bollinger Bands", "Bollinger Bands");
        hi.put("Envelopes", "Envelopes");
        hi.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        hi.put("Moving Average", "Moving Average");
        hi.put("Parabolic SAR", "Parabolic SAR");
        hi.put("Standard Deviation", "Standard Deviation");

        // Oscillator indicators
        hi.put("Average True Range", "Average True Range");
        hi.put("Bears Power", "Bears Power");
        hi.put("Bulls Power", "Bulls Power");
        hi.put("Commodity Channel Index", "Commodity Channel Index");
        hi.put("DeMarker", "DeMarker");
        hi.put("Force Index", "Force Index");
        hi.put("MACD", "MACD");
        hi.put("Momentum", "Momentum");
        hi.put("Relative Strength Index", "Relative Strength Index");
        hi.put("Stochastic Oscillator", "Stochastic Oscillator");
        hi.put("Williams Percent Range", "Williams Percent Range");

        // Volume indicators
        hi.put("Accumulation/Distribution", "Accumulation/Distribution");
        hi.put("Money Flow Index", "Money Flow Index");
        hi.put("On Balance Volume", "On Balance Volume");

        // Bill Williams indicators
        hi.put("Accelerator Oscillator", "Accelerator Oscillator");
        hi.put("Alligator", "Alligator");
        hi.put("Awesome Oscillator", "Awesome Oscillator");
        hi.put("Fractals", "Fractals");
        hi.put("Gator Oscillator", "Gator Oscillator");
        hi.put("Market Facilitation Index", "Market Facilitation Index");

        // Objects Submenu
        hi.put("Draw Vertical Line", "Draw Vertical Line");
        hi.put("Draw Horizontal Line", "Draw Horizontal Line");
        hi.put("Draw Trend Line", "Draw Trend Line");
        hi.put("Draw Rectangle", "Draw Rectangle");
        hi.put("Draw Circle", "Draw Circle");
        hi.put("Draw Ellipse", "Draw Ellipse");
        hi.put("Draw Arrow", "Draw Arrow");
        hi.put("Add Text", "Add Text");
        
        // Charts Menu
        hi.put("BAR", "BAR");
        hi.put("CANDLE", "CANDLE");
        hi.put("LINE", "LINE");
        hi.put("Crosshair", "Crosshair");
        hi.put("Chart Shift", "Chart Shift");
        hi.put("Auto Scroll", "Auto Scroll");
        hi.put("Grid", "Grid");
        
        // Timeframes
        hi.put("M1", "M1");
        hi.put("M5", "M5");
        hi.put("M15", "M15");
        hi.put("M30", "M30");
        hi.put("H1", "H1");
        hi.put("H4", "H4");
        hi.put("D1", "D1");
        hi.put("W1", "W1");
        hi.put("MN", "MN");
        
        // Tabs
        hi.put("Trade", "व्यापार");
        // Tab names are translated, apart from the padded Mailbox keys, "Symbols" and "Ticks".
        hi.put("Exposure", "एक्सपोज़र");
        hi.put("Account History", "खाता इतिहास");
        hi.put("News", "समाचार");
        hi.put("Alerts", "अलर्ट");
        hi.put("Mailbox", "मेलबॉक्स");
        // A caller that pads the key gets English here; only the exact "Mailbox" key reaches the
        // translated value.
        hi.put("Mailbox ", "Mailbox ");
        hi.put(" Mailbox", " Mailbox");
        hi.put(" Mailbox ", " Mailbox ");
        hi.put("Journal", "जर्नल");
        hi.put("Symbols", "Symbols");
        hi.put("Ticks", "Ticks");
        
        // Columns
        hi.put("Symbol", "प्रतीक");
        // Columns other than the seven translated ones keep their English text.
        hi.put("Ticket", "Ticket");
        hi.put("Bid", "Bid");
        hi.put("Ask", "Ask");
        hi.put("High", "High");
        hi.put("Low", "Low");
        hi.put("Time", "Time");
        hi.put("Type", "Type");
        hi.put("Volume", "मात्रा");
        hi.put("S/L", "S/L");
        hi.put("T/P", "T/P");
        hi.put("Price", "कीमत");
        hi.put("Open Price", "Open Price");
        hi.put("Close Price", "Close Price");
        hi.put("Commission", "Commission");
        hi.put("Swap", "Swap");
        hi.put("Profit", "लाभ");
        hi.put("Comment", "Comment");
        hi.put("Spread", "Spread");
        hi.put("Balance", "शेष");
        hi.put("Equity", "इक्विटी");
        hi.put("Margin", "मार्जिन");
        hi.put("Free Margin", "Free Margin");
        hi.put("Margin Level", "Margin Level");
        hi.put("Credit", "Credit");
        
        // Footer colon labels equal their keys.
        hi.put("Balance:", "Balance:");
        hi.put("Equity:", "Equity:");
        hi.put("Margin:", "Margin:");
        hi.put("Free Margin:", "Free Margin:");
        hi.put("Margin Level:", "Margin Level:");
        hi.put("Credit:", "Credit:");
        hi.put("P/L:", "P/L:"); 
        hi.put("Trades:", "Trades:"); 
        hi.put("Volume:", "Volume:");
        
        // Header Menus
        hi.put("Login", "लॉगिन");
        hi.put("Open Trades", "Open Trades");
        hi.put("Pending Orders", "Pending Orders");

        // Close Actions
        hi.put("Close Actions", "Close Actions");
        hi.put("Close All Trades", "Close All Trades");
        hi.put("Close Profitable Trades", "Close Profitable Trades");
        hi.put("Close Losing Trades", "Close Losing Trades");
        hi.put("Close All BUY Orders", "Close All BUY Orders");
        hi.put("Close All SELL Orders", "Close All SELL Orders");
        hi.put("Close All by Symbol...", "Close All by Symbol...");
        hi.put("Close Selected Trades", "Close Selected Trades");

        // Hedge Actions
        hi.put("Hedge Actions", "Hedge Actions");
        hi.put("Hedge All Trades", "Hedge All Trades");
        hi.put("Hedge All Selected Trades", "Hedge All Selected Trades");
        hi.put("Hedge by Symbol...", "Hedge by Symbol...");

        // Delete Actions
        hi.put("Delete Actions", "Delete Actions");
        hi.put("Delete All Pending", "Delete All Pending");
        hi.put("Delete All Buy Limit", "Delete All Buy Limit");
        hi.put("Delete All Buy Stop", "Delete All Buy Stop");
        hi.put("Delete All Sell Limit", "Delete All Sell Limit");
        hi.put("Delete All Sell Stop", "Delete All Sell Stop");
        hi.put("Delete All by Symbol...", "Delete All by Symbol...");
        hi.put("Delete Selected Pending", "Delete Selected Pending");

        // Other Actions
        hi.put("New Order", "नया आदेश");
        hi.put("Robot Trading", "Robot Trading");

        // Boş durum mesajları
        hi.put("No open trades", "No open trades");
        hi.put("No pending orders", "No pending orders");
        
        // Footer durum mesajları
        hi.put("Server: Disconnected", "Server: Disconnected");
        hi.put("Server: Connected", "Server: Connected");
        
        // Market Watch etiketleri
        hi.put("No symbols loaded", "No symbols loaded");
        hi.put("Reload", "Reload");
        
        // Grafik alt sekme etiketleri
        hi.put("Loading Mailbox...", "Loading Mailbox...");
        hi.put("Loading Journal...", "Loading Journal...");
           
        // Line Studies Categories
        hi.put("Lines", "Lines");
        hi.put("Channels", "Channels");
        hi.put("Gann", "Gann");
        hi.put("Fibonacci", "Fibonacci");
        hi.put("Shapes", "Shapes");
        hi.put("Arrows", "Arrows");
        hi.put("Text", "Text");

        // Line Studies Items
        hi.put("Text Label", "Text Label");
        hi.put("Equidistant Channel", "Equidistant Channel");
        hi.put("Standard Deviation Channel", "Standard Deviation Channel");
        hi.put("Regression Channel", "Regression Channel");
        hi.put("Rectangle", "Rectangle");
        hi.put("Square", "Square");
        hi.put("Circle", "Circle");
        hi.put("Triangle", "Triangle");
        hi.put("Ellipse", "Ellipse");
        // The Fibonacci keys, dotted or not, all map to themselves in this table.
        hi.put("Fibonacci Retracement", "Fibonacci Retracement");
        hi.put("Fibonacci Retracement...", "Fibonacci Retracement...");
        hi.put("Time Zones", "Time Zones");
        hi.put("Fibonacci Fan", "Fibonacci Fan");
        hi.put("Fibonacci Fan...", "Fibonacci Fan...");
        hi.put("Fibonacci Arc", "Fibonacci Arc");
        hi.put("Fibonacci Arc...", "Fibonacci Arc...");
        hi.put("Expansion", "Expansion");
        hi.put("Gann Grid", "Gann Grid");
        hi.put("Gann Line", "Gann Line");
        hi.put("Vertical Line", "Vertical Line");
        hi.put("Horizontal Line", "Horizontal Line");
        hi.put("Trend Line", "Trend Line");
        hi.put("Cycle Lines", "Cycle Lines");
        hi.put("Angle Line", "Angle Line");
        hi.put("Arrowed Line", "Arrowed Line");
        
        hi.put("Template", "Template");
        hi.put("Load Template...", "Load Template...");
        hi.put("Save Template...", "Save Template...");
        hi.put("Remove Template", "Remove Template");
        hi.put("Refresh", "Refresh");
        hi.put("Properties", "Properties");
        
        hi.put("Zoom In", "Zoom In");
        hi.put("Zoom Out", "Zoom Out");
        hi.put("History Center", "History Center");
        hi.put("Global Variables", "Global Variables");
        hi.put("Options...", "Options...");
        hi.put("New Window", "New Window");
        hi.put("Cascade", "Cascade");
        hi.put("Tile Horizontally", "Tile Horizontally");
        hi.put("Tile Vertically", "Tile Vertically");
        hi.put("Arrange Icons", "Arrange Icons");
        hi.put("Help Topics", "Help Topics");
        hi.put("About...", "About...");

        // Execution
        hi.put("Pending", "Pending");
        hi.put("Execution", "Execution");
        hi.put("Slippage", "Slippage");
        hi.put("Requote", "Requote");
        hi.put("Off Quotes", "Off Quotes");
        hi.put("Market Closed", "Market Closed");
        hi.put("Invalid Price", "Invalid Price");
        hi.put("Invalid Stops", "Invalid Stops");
        hi.put("Invalid Volume", "Invalid Volume");
        hi.put("Price Changed", "Price Changed");
        hi.put("Trade Timeout", "Trade Timeout");
        hi.put("Trade Disabled", "Trade Disabled");
        hi.put("Trade Not Allowed", "Trade Not Allowed");
        hi.put("Long Positions Only", "Long Positions Only");
        hi.put("Short Positions Only", "Short Positions Only");
        hi.put("Close Only", "Close Only");

        // Order Types
        hi.put("Market Order", "Market Order");
        hi.put("Limit Order", "Limit Order");
        hi.put("Stop Order", "Stop Order");
        hi.put("Stop Limit", "Stop Limit");
        hi.put("Trailing Stop", "Trailing Stop");
        hi.put("OCO Order", "OCO Order");

        // Order Expiration
        hi.put("GTC", "GTC");
        hi.put("GTD", "GTD");
        hi.put("FOK", "FOK");
        hi.put("IOC", "IOC");

        // Account Types
        hi.put("Account Type", "Account Type");
        hi.put("Demo Account", "Demo Account");
        hi.put("Real Account", "Real Account");
        hi.put("Cent Account", "Cent Account");
        hi.put("Standard Account", "Standard Account");
        hi.put("ECN Account", "ECN Account");
        hi.put("Islamic Account", "Islamic Account");

        // Account Features
        hi.put("Hedging", "Hedging");
        hi.put("Netting", "Netting");
        hi.put("Margin Call", "Margin Call");
        hi.put("Stop Out", "Stop Out");
        hi.put("Stop Out Level", "Stop Out Level");
        hi.put("Margin Call Level", "Margin Call Level");
        hi.put("Open Position", "Open Position");
        hi.put("Close Position", "Close Position");
        hi.put("Modify Position", "Modify Position");
        hi.put("Partial Close", "Partial Close");
        hi.put("Reverse", "Reverse");
        hi.put("Lock", "Lock");
        hi.put("Unlock", "Unlock");

        // Trading
        hi.put("Technical Analysis", "Technical Analysis");
        hi.put("Fundamental Analysis", "Fundamental Analysis");
        hi.put("Chart Analysis", "Chart Analysis");
        hi.put("Price Action", "Price Action");
        hi.put("Support", "Support");
        hi.put("Resistance", "Resistance");
        hi.put("Pivot Point", "Pivot Point");
        hi.put("Fibonacci", "Fibonacci");
        hi.put("Elliott Wave", "Elliott Wave");

        // Candlesticks
        hi.put("Japanese Candlesticks", "Japanese Candlesticks");
        hi.put("Hammer", "Hammer");
        hi.put("Doji", "Doji");
        hi.put("Engulfing", "Engulfing");
        hi.put("Morning Star", "Morning Star");
        hi.put("Evening Star", "Evening Star");
        hi.put("Shooting Star", "Shooting Star");
        hi.put("Hanging Man", "Hanging Man");

        // Indicators
        hi.put("Moving Averages", "Moving Averages");
        hi.put("SMA", "SMA");
        hi.put("EMA", "EMA");
        hi.put("WMA", "WMA");
        hi.put("RSI", "RSI");
        hi.put("Stochastic", "Stochastic");
        hi.put("ADX", "ADX");
        hi.put("CCI", "CCI");
        hi.put("ATR", "ATR");
        hi.put("Williams %R", "Williams %R");
        hi.put("ROC", "ROC");
        hi.put("MFI", "MFI");
        hi.put("OBV", "OBV");
        hi.put("Aroon", "Aroon");
        hi.put("Keltner Channel", "Keltner Channel");
        hi.put("Donchian Channel", "Donchian Channel");

        // Trading Sessions
        hi.put("Asian Session", "Asian Session");
        hi.put("European Session", "European Session");
        hi.put("American Session", "American Session");
        hi.put("Sydney Session", "Sydney Session");
        hi.put("Tokyo Session", "Tokyo Session");
        hi.put("London Session", "London Session");
        hi.put("New York Session", "New York Session");
        hi.put("Market Hours", "Market Hours");
        hi.put("Pre-Market", "Pre-Market");
        hi.put("After Hours", "After Hours");

        // Risk Management
        hi.put("Risk Management", "Risk Management");
        hi.put("Risk Reward Ratio", "Risk Reward Ratio");
        hi.put("Position Size", "Position Size");
        hi.put("Lot Size", "Lot Size");
        hi.put("Mini Lot", "Mini Lot");
        hi.put("Micro Lot", "Micro Lot");
        hi.put("Standard Lot", "Standard Lot");
        hi.put("Risk Per Trade", "Risk Per Trade");
        hi.put("Maximum Drawdown", "Maximum Drawdown");
        hi.put("Drawdown", "Drawdown");

        // Performance Metrics
        hi.put("Recovery Factor", "Recovery Factor");
        hi.put("Profit Factor", "Profit Factor");
        hi.put("Win Rate", "Win Rate");
        hi.put("Loss Rate", "Loss Rate");
        hi.put("Average Win", "Average Win");
        hi.put("Average Loss", "Average Loss");
        hi.put("Largest Win", "Largest Win");
        hi.put("Largest Loss", "Largest Loss");
        hi.put("Consecutive Wins", "Consecutive Wins");
        hi.put("Consecutive Losses", "Consecutive Losses");

        // Expert Advisors
        hi.put("EA Settings", "EA Settings");
        hi.put("Auto Trading", "Auto Trading");
        hi.put("Expert Advisor", "Expert Advisor");
        hi.put("Script", "Script");
        hi.put("Indicator", "Indicator");
        hi.put("Enable EA", "Enable EA");
        hi.put("Disable EA", "Disable EA");
        hi.put("Allow Live Trading", "Allow Live Trading");
        hi.put("Allow DLL Imports", "Allow DLL Imports");
        hi.put("Confirm DLL Calls", "Confirm DLL Calls");
        hi.put("Magic Number", "Magic Number");

        // Strategy Tester
        hi.put("Optimization", "Optimization");
        hi.put("Backtest", "Backtest");
        hi.put("Forward Test", "Forward Test");
        hi.put("Real-time Data", "Real-time Data");
        hi.put("Delayed Data", "Delayed Data");
        hi.put("Historical Data", "Historical Data");
        hi.put("Tick Data", "Tick Data");
        hi.put("Minute Data", "Minute Data");
        hi.put("Daily Data", "Daily Data");
        hi.put("Weekly Data", "Weekly Data");
        hi.put("Monthly Data", "Monthly Data");

        // Market Data
        hi.put("Data Feed", "Data Feed");
        hi.put("Quote", "Quote");
        hi.put("Bid", "Bid");
        hi.put("Ask", "Ask");
        hi.put("Spread", "Spread");
        hi.put("Pip", "Pip");
        hi.put("Point", "Point");
        hi.put("Tick", "Tick");

        // Trading Environment
        hi.put("Broker", "Broker");
        hi.put("Liquidity Provider", "Liquidity Provider");
        hi.put("Prime Broker", "Prime Broker");
        hi.put("Dealing Desk", "Dealing Desk");
        hi.put("No Dealing Desk", "No Dealing Desk");
        hi.put("STP", "STP");
        hi.put("ECN", "ECN");
        hi.put("Market Maker", "Market Maker");
        hi.put("Bridge", "Bridge");
        hi.put("Gateway", "Gateway");

        // Reports
        hi.put("Account Statement", "Account Statement");
        hi.put("Trade Report", "Trade Report");
        hi.put("Performance Report", "Performance Report");
        hi.put("Tax Report", "Tax Report");
        hi.put("Monthly Statement", "Monthly Statement");
        hi.put("Annual Report", "Annual Report");
        hi.put("Trade Summary", "Trade Summary");
        hi.put("Open Positions Report", "Open Positions Report");
        hi.put("Closed Positions Report", "Closed Positions Report");

        // Notifications
        hi.put("Push Notification", "Push Notification");
        hi.put("Email Notification", "Email Notification");
        hi.put("SMS Notification", "SMS Notification");
        hi.put("Sound Alert", "Sound Alert");
        hi.put("Visual Alert", "Visual Alert");
        hi.put("Price Alert", "Price Alert");
        hi.put("Margin Alert", "Margin Alert");
        hi.put("News Alert", "News Alert");

        // Common Actions
        hi.put("Refresh", "Refresh");
        hi.put("Update", "Update");
        hi.put("Reload", "Reload");
        hi.put("Clear", "Clear");
        hi.put("Reset", "Reset");
        hi.put("Restore", "Restore");
        hi.put("Backup", "Backup");
        hi.put("Export", "Export");
        hi.put("Import", "Import");
        // "Print" repeats the file-menu put with the same value.
        hi.put("Print", "Print");
        hi.put("Copy", "Copy");
        hi.put("Paste", "Paste");
        hi.put("Cut", "Cut");
        hi.put("Undo", "Undo");
        hi.put("Redo", "Redo");
        hi.put("Find", "Find");
        hi.put("Replace", "Replace");
        hi.put("Select All", "Select All");
        // Last table registered. After this the static block finishes, and translate can see all
        // eight codes.
        translations.put("hi", hi);
    }

	    
    /**
     * Two-level lookup with a fallback at each level. The language code selects an inner table, or
     * the "en" table when no table is stored under that code. The key then selects a value, or the
     * key itself when that table lacks it. For example, translate("tr", "File") returns "Dosya",
     * and translate("it", "File") finds no "it" table and returns "File" from "en".
     * translate("de", "Symbol:") finds the "de" table but no such key, so it returns "Symbol:". A
     * known code never falls back to "en" values, so translate("ar", " Mailbox") returns "
     * Mailbox" with its space, not the trimmed "en" value.
     */
    public static String translate(String language, String key) {
		// A null language finds no table, like an unknown code, and gets the "en" table. A null
		// key is absent from every table and comes back as null. Codes are case-sensitive, so "TR"
		// finds no table and uses "en". The "en" map is fetched on every call, even when the code
		// is found, as the default argument is evaluated first.
		return translations.getOrDefault(language, translations.get("en")).getOrDefault(key, key);
    }

    
    // RTL desteği sağlayan diller
    public static boolean isRTL(String languageCode) {
		// Compares the code against a fixed list of four with equals, after a null check that
		// keeps those calls from throwing. Only "ar" of these has a table; for "he", "fa" or "ur",
		// translate returns English from the "en" table while this method still reports
		// right-to-left. Matching is case-sensitive, so "AR" returns false.
		return languageCode != null && 
               (languageCode.equals("ar") || languageCode.equals("he") || 
		languageCode.equals("fa") || languageCode.equals("ur"));
    }
}
