package com.zalronix.chartdata;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds every UI string table, keyed first by language code and then by the lookup string. The
 * English table maps each key to its displayed text, so a key and its value usually match.
 */
public class Translations {
    
    /**
     * The outer map is only filled during class initialization. The JVM runs the static block
     * once, under the class-initialization lock, and later readers see the finished maps.
     */
    private static final Map<String, Map<String, String>> translations = new HashMap<>();
    
    static {
        // English translations
        loadEnglish();
        
        // This runs after loadEnglish, so the "en" entry already exists by the time this call and
        // initTranslations run.
        populateArabic();
        
        // This is the last step of static setup, so it sees whatever the two loaders before it
        // have stored.
        initTranslations();
    }
    
    /**
     * Builds the "en" table and registers it only at the end. A failure partway through would
     * leave no "en" entry at all, rather than a partial one.
     */
    private static void loadEnglish() {
        // This is a local map, so nothing else can see it until translations.put at the bottom.
        Map<String, String> en = new HashMap<>();
        // Keys are the exact strings callers look up, so they are case- and punctuation-sensitive.
        // For example, "Symbol" and "Symbol:" are separate entries.
        en.put("File", "File");
        en.put("View", "View");
        en.put("Insert", "Insert");
        en.put("Charts", "Charts");
        en.put("Tools", "Tools");
        en.put("Window", "Window");
        en.put("Help", "Help");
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
        en.put("Languages", "Languages");
        en.put("Toolbars", "Toolbars");
        en.put("Market Watch", "Market Watch");
        en.put("Navigator", "Navigator");
        en.put("Terminal", "Terminal");
        en.put("Strategy Tester", "Strategy Tester");
        en.put("Full Screen", "Full Screen");
        en.put("Data Window", "Data Window");
        en.put("Indicators", "Indicators");
        en.put("Objects", "Objects");
        en.put("Trend", "Trend");
        en.put("Oscillators", "Oscillators");
        en.put("Volumes", "Volumes");
        en.put("Bill Williams", "Bill Williams");
        // This is a category label. The indicator names that belong to each category follow below.
        en.put("Custom", "Custom");
        // INDICATORS - Trend
        en.put("Average Directional Movement Index", "Average Directional Movement Index");
        // Indicator keys are full names. Abbreviated forms such as "RSI" or "ADX" are separate
        // keys further down.
        en.put("Bollinger Bands", "Bollinger Bands");
        en.put("Envelopes", "Envelopes");
        en.put("Ichimoku Kinko Hyo", "Ichimoku Kinko Hyo");
        en.put("Moving Average", "Moving Average");
        en.put("Parabolic SAR", "Parabolic SAR");
        en.put("Standard Deviation", "Standard Deviation");
        // INDICATORS - Oscillators
        en.put("Average True Range", "Average True Range");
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
        en.put("Draw Horizontal Line", "Draw Horizontal Line");
        en.put("Draw Trend Line", "Draw Trend Line");
        en.put("Draw Rectangle", "Draw Rectangle");
        en.put("Draw Circle", "Draw Circle");
        en.put("Draw Ellipse", "Draw Ellipse");
        en.put("Draw Arrow", "Draw Arrow");
        en.put("Add Text", "Add Text");
        // Chart-type keys are upper case. A lookup with "Bar" or "Candle" does not match them.
        en.put("BAR", "BAR");
        en.put("CANDLE", "CANDLE");
        en.put("LINE", "LINE");
        en.put("Crosshair", "Crosshair");
        en.put("Chart Shift", "Chart Shift");
        en.put("Auto Scroll", "Auto Scroll");
        en.put("Grid", "Grid");
        // Timeframe codes map to themselves, so the English table leaves them unchanged.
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
        en.put("Account History", "Account History");
        en.put("News", "News");
        en.put("Alerts", "Alerts");
        en.put("Mailbox", "Mailbox");
        // The padded variants all map to the trimmed "Mailbox". A label with stray leading or
        // trailing spaces still gets clean text, without the caller trimming first.
        en.put("Mailbox ", "Mailbox");
        en.put(" Mailbox", "Mailbox");
        en.put(" Mailbox ", "Mailbox");
        en.put("Journal", "Journal");
        en.put("Symbols", "Symbols");
        en.put("Ticks", "Ticks");
        en.put("Symbol", "Symbol");
        // "Bid" and "Ask" are put again later with the same values. The later put replaces the
        // earlier one, and the stored text stays the same.
        en.put("Bid", "Bid");
        en.put("Ask", "Ask");
        en.put("High", "High");
        en.put("Low", "Low");
        en.put("Time", "Time");
        en.put("Type", "Type");
        en.put("Volume", "Volume");
        // "S/L" and "T/P" are distinct from the "SL:" and "TP:" keys near the end of this method.
        en.put("S/L", "S/L");
        en.put("T/P", "T/P");
        en.put("Price", "Price");
        en.put("Commission", "Commission");
        en.put("Swap", "Swap");
        en.put("Profit", "Profit");
        en.put("Balance", "Balance");
        en.put("Equity", "Equity");
        en.put("Margin", "Margin");
        en.put("Free Margin", "Free Margin");
        en.put("Margin Level", "Margin Level");
        en.put("Credit", "Credit");
        en.put("Login", "Login");
        en.put("Open Trades", "Open Trades");
        en.put("Pending Orders", "Pending Orders");
        en.put("Close Actions", "Close Actions");
        en.put("Hedge Actions", "Hedge Actions");
        en.put("Close Selected Trades", "Close Selected Trades");
        en.put("New Order", "New Order");
        en.put("Robot Trading", "Robot Trading");
        en.put("Lines", "Lines");
        en.put("Channels", "Channels");
        en.put("Gann", "Gann");
        en.put("Fibonacci", "Fibonacci");
        en.put("Shapes", "Shapes");
        en.put("Arrows", "Arrows");
        en.put("Text", "Text");
        en.put("Text Label", "Text Label");
        en.put("Equidistant Channel", "Equidistant Channel");
        en.put("Standard Deviation Channel", "Standard Deviation Channel");
        en.put("Regression Channel", "Regression Channel");
        en.put("Rectangle", "Rectangle");
        en.put("Square", "Square");
        en.put("Circle", "Circle");
        en.put("Triangle", "Triangle");
        en.put("Ellipse", "Ellipse");
        en.put("Fibonacci Retracement", "Fibonacci Retracement");
        // The "..." form of each Fibonacci key maps to text without the ellipsis. Menu items that
        // use either spelling get the same English label.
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
        en.put("Template", "Template");
        // Unlike the Fibonacci entries, these keep the trailing "..." in their values.
        en.put("Load Template...", "Load Template...");
        en.put("Save Template...", "Save Template...");
        en.put("Remove Template", "Remove Template");
        // "Refresh" and "Print" are put a second time further down with identical values. The map
        // still holds one entry for each.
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
        en.put("Loading Mailbox...", "Loading Mailbox...");
        en.put("Loading Journal...", "Loading Journal...");
        en.put("No symbols loaded", "No symbols loaded");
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
        en.put("GTC", "GTC");
        en.put("GTD", "GTD");
        en.put("FOK", "FOK");
        en.put("IOC", "IOC");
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
        // This repeats the earlier "Fibonacci" key with the same value, so the table does not
        // change.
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
        en.put("SMA", "SMA");
        en.put("EMA", "EMA");
        en.put("WMA", "WMA");
        en.put("RSI", "RSI");
        en.put("Stochastic", "Stochastic");
        en.put("ADX", "ADX");
        en.put("CCI", "CCI");
        en.put("ATR", "ATR");
        // The '%' here is literal text. Nothing in this class treats it as a format specifier.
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
        // This is a repeat of the earlier "Bid" and "Ask" entries. It replaces them with identical
        // values.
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
        // Repeated key with an identical value. The earlier entry is simply overwritten.
        en.put("Refresh", "Refresh");
        en.put("Update", "Update");
        en.put("Reload", "Reload");
        en.put("Clear", "Clear");
        en.put("Reset", "Reset");
        en.put("Restore", "Restore");
        en.put("Backup", "Backup");
        en.put("Export", "Export");
        en.put("Import", "Import");
        en.put("Print", "Print");
        en.put("Copy", "Copy");
        en.put("Paste", "Paste");
        en.put("Cut", "Cut");
        en.put("Undo", "Undo");
        en.put("Redo", "Redo");
        en.put("Find", "Find");
        en.put("Replace", "Replace");
        en.put("Select All", "Select All");
        en.put("Connected", "Connected");
        en.put("Disconnected", "Disconnected");
        // Status messages are stored as whole phrases. Translation looks up the full string and
        // does not build it from parts.
        en.put("Connected to Live Server", "Connected to Live Server");
        en.put("Connected to Demo Server", "Connected to Demo Server");
        en.put("Settings Updated", "Settings Updated");
        en.put("Balance Updated", "Balance Updated");
        // The colon and space are part of the key, so only this exact status text matches.
        en.put("Server: Connected", "Server: Connected");
        en.put("Last", "Last");
        // The colon-suffixed keys are form labels. They stay separate from the bare words above,
        // such as "Symbol" and "Type".
        en.put("Symbol:", "Symbol:");
        en.put("Volume:", "Volume:");
        en.put("SL:", "SL:");
        en.put("TP:", "TP:");
        en.put("Comment:", "Comment:");
        en.put("Type:", "Type:");
        en.put("Price:", "Price:");
        // The table is registered only after every entry is in place. Any earlier "en" table in
        // the outer map is replaced.
        translations.put("en", en);
    }
}
