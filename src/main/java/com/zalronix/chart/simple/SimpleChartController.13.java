/*
 * Builds the chart's right-click menu and routes its entries to trading, alert, order and
 * market-depth actions for the current symbol and timeframe. The latest candle close is the
 * reference price throughout. The menu's showing handler compares the right-clicked price against
 * it to relabel and rewire two pending-order items, and executePendingOrder compares again before
 * building a trade map for TradingIntegrationManager. New-order and alert dialogs are loaded from
 * FXML and shown modally, while Depth of Market opens a DomTradePanel seeded with bid and ask
 * prices. Symbol-substring rules supply the digits, tick size and contract size that panel needs.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.chartdata.DomTradePanel;
import com.zalronix.controller.AlertEditorDialogController;
import com.zalronix.controller.NewOrderDialogController;
import com.zalronix.model.AlertEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

/**
 * SimpleChartController - Professional Chart with Trading Integration
 */
public class SimpleChartController {
    
    /**
     * Injected by FXMLLoader from the view; openDepthOfMarket reads its scene's window to own the
     * DOM panel, and copes with it being null or not yet placed in a scene.
     */
    @FXML private AnchorPane chartPane;
    
    // =====================================================================
    // STATE VARIABLES
    // =====================================================================
    
    private String symbol = "EURUSD";
    /**
     * Selected timeframe code; the Timeframes submenu ticks the item whose text equals it, both
     * when the menu is built and each time it opens.
     */
    private String timeframe = "H1";
    /**
     * Price history whose last element is treated as the latest price by the menu, by order
     * validation and by the DOM fallback; when the list is empty that reference price becomes 0.
     */
    private List<OhlcData> candles = new ArrayList<>();
    
    public enum ChartType {
        CANDLE, BAR, LINE
    }
    
    /**
     * Read when the menu is built and again on every showing, to tick exactly one of the three
     * chart-type items.
     */
    private ChartType currentChartType = ChartType.CANDLE;
    /**
     * Mirrored into the Grid check item at build time and on every showing.
     */
    private boolean showGrid = true;
    /**
     * Flipped by toggleOneClickTrading and copied into the One Click Trading check item whenever
     * the menu opens.
     */
    private boolean showOneClickTrading = false;  // ✅ One Click Trading panelini göster/gizle
    
    private ContextMenu chartContextMenu;
    /**
     * Kept as fields rather than locals because the showing handler rewrites their label and
     * action each time the menu opens; item1 always places a sell and item2 a buy.
     */
    private MenuItem tradingItem1;  // SELL Limit veya SELL Stop
    private MenuItem tradingItem2;  // BUY Stop veya BUY Limit
    private MenuItem alertItem;      // Alert oluştur
    
    /**
     * Only feeds the Alert label set at build time and openOrderDialog's message, both formatted
     * with two decimals.
     */
    private double currentMaxPrice = 0;
    /**
     * Price the two pending-order items and the alert act on; it is compared with the last close
     * to choose limit versus stop, and a value of 0 or less makes the build-time handlers do
     * nothing.
     */
    private double rightClickPrice = 0;
    
    /**
     * Passed to the New Order dialog only when it is non-null.
     */
    private String currentAccountNumber = null;
    
    // Active windows
    private DomTradePanel activeDomWindow;
    
    private boolean showVolumes = false;  // ✅ Volume gösterimi ON/OFF
    
    // ✅ Current prices for DOM
    private double currentBid = 0.0;
    /**
     * Used with currentBid as the DOM's starting prices; if either is 0 or below,
     * openDepthOfMarket derives both from the last close instead.
     */
    private double currentAsk = 0.0;
    
    // ✅ Singleton instance
    private static SimpleChartController instance;
    
    // =====================================================================
    // CONTEXT MENU (SAĞ TIK MENÜSÜ)
    // =====================================================================
    
    private void setupContextMenu() {
        // A fresh menu is made on every call and the trading-item fields are reassigned, so the
        // showing handler only ever updates the items of the newest menu.
        chartContextMenu = new ContextMenu();
        
        // ═══ TRADING SECTION (Üst kısım - Profesyonel) ═══
        Menu tradingMenu = new Menu("Trading");
        
        // ✅ Dinamik trading item'ları oluştur (fiyat güncellenebilir)
        tradingItem1 = new MenuItem("Sell Limit 1.00    0.00");
        // Placeholder labels; the real direction and price are written by the showing handler
        // before the menu becomes visible.
        tradingItem2 = new MenuItem("Buy Stop 1.00    0.00");
        
        // These build-time handlers stay in place only until the menu first opens, when the
        // showing handler replaces them with versions that call executePendingOrder without the
        // positive-price check.
        tradingItem1.setOnAction(e -> {
            System.out.println("🎯 tradingItem1 clicked! rightClickPrice=" + rightClickPrice);
            if (rightClickPrice > 0) {
                // Chart'ın son fiyatına göre karar ver
                double lastClose = candles.isEmpty() ? 0 : candles.get(candles.size() - 1).getClose();
                // Above the last close a sell is a limit, otherwise a stop. With a last close of
                // 1.10000, a click at 1.10250 gives SELL_LIMIT and a click at 1.09800 gives
                // SELL_STOP. A click exactly at the close takes the stop branch, which
                // executePendingOrder then rejects, since a stop needs a strictly lower price.
                if (rightClickPrice > lastClose) {
                    // Fiyat mevcut fiyatın üstünde = SELL LIMIT
                    executePendingOrder("SELL_LIMIT", rightClickPrice);
                } else {
                    // Fiyat mevcut fiyatın altında = SELL STOP
                    executePendingOrder("SELL_STOP", rightClickPrice);
                }
            }
        });
        
        tradingItem2.setOnAction(e -> {
            System.out.println("🎯 tradingItem2 clicked! rightClickPrice=" + rightClickPrice);
            if (rightClickPrice > 0) {
                // Chart'ın son fiyatına göre karar ver
                double lastClose = candles.isEmpty() ? 0 : candles.get(candles.size() - 1).getClose();
                // Mirror of the sell rule: above the close a buy is a stop, and at or below it a
                // limit.
                if (rightClickPrice > lastClose) {
                    // Fiyat mevcut fiyatın üstünde = BUY STOP
                    executePendingOrder("BUY_STOP", rightClickPrice);
                } else {
                    // Fiyat mevcut fiyatın altında = BUY LIMIT
                    executePendingOrder("BUY_LIMIT", rightClickPrice);
                }
            }
        });
        
        // ✅ Alert dinamik (fiyat güncellenebilir)
        alertItem = new MenuItem("Alert    " + String.format("%.2f", currentMaxPrice > 0 ? currentMaxPrice : 0));
        // Opens the alert editor; the click price shown in this item's label is only logged there,
        // not passed to the dialog.
        alertItem.setOnAction(e -> {
            openAlertDialog();
        });
        
        MenuItem newOrderItem = new MenuItem("New Order                F9");
        newOrderItem.setOnAction(e -> {
            openNewOrderDialog();
        });
        
        tradingMenu.getItems().addAll(
            tradingItem1,
            tradingItem2,
            alertItem,
            new SeparatorMenuItem(),
            newOrderItem
        );
        
        // ═══ MARKET WATCH INTEGRATION ═══
        MenuItem depthItem = new MenuItem("Depth Of Market        Alt+B");
        depthItem.setOnAction(e -> openDepthOfMarket());
        
        CheckMenuItem oneClickItem = new CheckMenuItem("One Click Trading      Alt+T");
        // Unticked at build time; the showing handler syncs it with showOneClickTrading before
        // display.
        oneClickItem.setOnAction(e -> toggleOneClickTrading());
        
        // ═══ INDICATORS ═══
        MenuItem indicatorsItem = new MenuItem("Indicators List          Ctrl+I");
        indicatorsItem.setOnAction(e -> showIndicatorsList());
        
        MenuItem objectsItem = new MenuItem("Objects List              Ctrl+B");
        objectsItem.setOnAction(e -> showObjectsList());
        
        // ═══ TIMEFRAMES ═══
        Menu timeframesMenu = new Menu("Timeframes");
        // Fixed list in ascending period order; changeTimeframe only ever receives one of these
        // strings from this menu.
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"};
        for (String tf : timeframes) {
            CheckMenuItem tfItem = new CheckMenuItem(tf);
            tfItem.setSelected(tf.equals(timeframe));
            // tf is a new variable on each loop pass, so each lambda captures its own timeframe
            // rather than the last one in the array.
            tfItem.setOnAction(e -> changeTimeframe(tf));
            timeframesMenu.getItems().add(tfItem);
        }
        
        // ═══ TEMPLATES ═══
        Menu templateMenu = new Menu("Template");
        MenuItem saveTemplateItem = new MenuItem("Save Template...");
        saveTemplateItem.setOnAction(e -> showSaveTemplateDialog());
        MenuItem loadTemplateItem = new MenuItem("Load Template...");
        loadTemplateItem.setOnAction(e -> showLoadTemplateDialog());
        MenuItem removeTemplateItem = new MenuItem("Remove Template");
        removeTemplateItem.setOnAction(e -> showRemoveTemplateDialog());
        templateMenu.getItems().addAll(
            saveTemplateItem,
            loadTemplateItem,
            new SeparatorMenuItem(),
            removeTemplateItem
        );
        
        // ═══ REFRESH ═══
        MenuItem refreshItem = new MenuItem("Refresh");
        // Refresh simply re-runs loadHistoricalData for the current symbol and timeframe state.
        refreshItem.setOnAction(e -> loadHistoricalData());
        
        // ═══ GRID & DISPLAY ═══
        MenuItem autoArrangeItem = new MenuItem("Auto Arrange              Ctrl+A");
        autoArrangeItem.setOnAction(e -> autoArrangeWindows());
        
        CheckMenuItem gridItem = new CheckMenuItem("Grid                          Ctrl+G");
        // Initial tick from the current state; it is refreshed on every showing because the
        // toggles can change state while the menu is closed.
        gridItem.setSelected(showGrid);
        gridItem.setOnAction(e -> toggleGridVisibility());
        
        CheckMenuItem volumesItem = new CheckMenuItem("Volumes                    Ctrl+L");
        volumesItem.setSelected(showVolumes);
        volumesItem.setOnAction(e -> toggleVolumes());
        
        MenuItem zoomInItem = new MenuItem("Zoom In                      +");
        zoomInItem.setOnAction(e -> zoomIn());
        
        MenuItem zoomOutItem = new MenuItem("Zoom Out                    -");
        zoomOutItem.setOnAction(e -> zoomOut());
        
        // ═══ CHART TYPE ═══
        Menu chartTypeMenu = new Menu("Chart Type");
        CheckMenuItem candlesItem = new CheckMenuItem("Candlesticks");
        candlesItem.setSelected(currentChartType == ChartType.CANDLE);
        // Each chart-type item only calls setChartType; the single tick among the three comes from
        // the showing handler, not from any toggle group.
        candlesItem.setOnAction(e -> setChartType(ChartType.CANDLE));
        
        CheckMenuItem barItem = new CheckMenuItem("Bar Chart (OHLC)");
        barItem.setSelected(currentChartType == ChartType.BAR);
        barItem.setOnAction(e -> setChartType(ChartType.BAR));
        
        CheckMenuItem lineItem = new CheckMenuItem("Line Chart");
        lineItem.setSelected(currentChartType == ChartType.LINE);
        lineItem.setOnAction(e -> setChartType(ChartType.LINE));
        
        chartTypeMenu.getItems().addAll(candlesItem, barItem, lineItem);
        
        // ═══ FILE OPERATIONS ═══
        MenuItem saveAsPictureItem = new MenuItem("Save As Picture...");
        saveAsPictureItem.setOnAction(e -> saveChartAsPicture());
        
        MenuItem printPreviewItem = new MenuItem("Print Preview");
        printPreviewItem.setOnAction(e -> showPrintPreview());
        
        MenuItem printItem = new MenuItem("Print...                      Ctrl+P");
        printItem.setOnAction(e -> printChart());
        
        MenuItem propertiesItem = new MenuItem("Properties...              F8");
        propertiesItem.setOnAction(e -> showPropertiesDialog());
        
        // ═══ MENÜYE EKLE ═══
        chartContextMenu.getItems().addAll(
            tradingMenu,
            new SeparatorMenuItem(),
            depthItem,
            oneClickItem,
            new SeparatorMenuItem(),
            indicatorsItem,
            objectsItem,
            new SeparatorMenuItem(),
            timeframesMenu,
            templateMenu,
            refreshItem,
            new SeparatorMenuItem(),
            autoArrangeItem,
            gridItem,
            volumesItem,
            new SeparatorMenuItem(),
            zoomInItem,
            zoomOutItem,
            new SeparatorMenuItem(),
            chartTypeMenu,
            new SeparatorMenuItem(),
            saveAsPictureItem,
            printPreviewItem,
            printItem,
            new SeparatorMenuItem(),
            propertiesItem
        );
        
        // ✅ Menü açılırken checkbox'ları güncelle ve fiyatları güncelle
        chartContextMenu.setOnShowing(e -> {
            // The check items are not bound to the state fields, so they are resynced from those
            // fields every time, just before display.
            gridItem.setSelected(showGrid);
            volumesItem.setSelected(showVolumes);
            oneClickItem.setSelected(showOneClickTrading);
            candlesItem.setSelected(currentChartType == ChartType.CANDLE);
            barItem.setSelected(currentChartType == ChartType.BAR);
            lineItem.setSelected(currentChartType == ChartType.LINE);
            
            // ✅ Chart'ın MEVCUT SON FİYATINI al
            double lastClose = 0;
            // With no candles lastClose stays 0, so any positive click price takes the Sell Limit
            // / Buy Stop branch and also passes validation against the 0 reference.
            if (!candles.isEmpty()) {
                lastClose = candles.get(candles.size() - 1).getClose();
            }
            
            // ✅ rightClickPrice ile karşılaştır
            // Eğer rightClickPrice > lastClose → SELL LIMIT / BUY STOP
            // Aksi halde → SELL STOP / BUY LIMIT
            String priceStr = String.format("%.5f", rightClickPrice);
            
            // Relabels and rebinds both items together so text and action always agree; the
            // lambdas read rightClickPrice when clicked, not when bound.
            if (rightClickPrice > lastClose) {
                // Fiyat mevcut fiyatın üstünde
                tradingItem1.setText("Sell Limit 1.00    " + priceStr);
                tradingItem1.setOnAction(act -> executePendingOrder("SELL_LIMIT", rightClickPrice));
                
                tradingItem2.setText("Buy Stop 1.00    " + priceStr);
                tradingItem2.setOnAction(act -> executePendingOrder("BUY_STOP", rightClickPrice));
            } else {
                // Fiyat mevcut fiyatın altında
                tradingItem1.setText("Sell Stop 1.00    " + priceStr);
                tradingItem1.setOnAction(act -> executePendingOrder("SELL_STOP", rightClickPrice));
                
                tradingItem2.setText("Buy Limit 1.00    " + priceStr);
                tradingItem2.setOnAction(act -> executePendingOrder("BUY_LIMIT", rightClickPrice));
            }
            
            // Replaces the two-decimal currentMaxPrice label used at build time with the
            // five-decimal click price.
            alertItem.setText("Alert    " + priceStr);
            
            // ✅ Timeframe'leri güncelle
            for (MenuItem item : timeframesMenu.getItems()) {
                if (item instanceof CheckMenuItem) {
                    CheckMenuItem cmi = (CheckMenuItem) item;
                    // Matches by item text, so it depends on the labels being exactly the
                    // timeframe codes added above.
                    cmi.setSelected(cmi.getText().equals(timeframe));
                }
            }
        });
        
        System.out.println("   ✅ Context menu configured (professional style)");
    }
    
    /**
     * Open Order Dialog
     */
    private void openOrderDialog(String type) {
        System.out.println("📋 Open order dialog: " + type + " at price " + currentMaxPrice);
        // Uses currentMaxPrice with two decimals, whereas the pending-order path uses
        // rightClickPrice with five.
        showInfoAlert("Order", "Open " + type + " order at " + String.format("%.2f", currentMaxPrice));
    }
    
    /**
     * Execute Pending Order (Sell Limit, Buy Stop, etc.)
     */
    private void executePendingOrder(String orderType, double price) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🎯 executePendingOrder CALLED!");
        System.out.println("   orderType: " + orderType);
        System.out.println("   price: " + price);
        System.out.println("   symbol: " + symbol);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📋 Execute Pending Order: " + orderType + " @ " + String.format("%.5f", price));
        
        // ✅ VARSAYILAN LOT
        final double volume = 1.0;
        
        // Chart'ın son fiyatını al
        double currentPrice = 0;
        // The reference price is recomputed here rather than passed in, so it reflects the candles
        // at click time; with no candles it is 0.
        if (!candles.isEmpty()) {
            currentPrice = candles.get(candles.size() - 1).getClose();
        }
        
        // ✅ Fiyatın son fiyata göre geçerli olup olmadığını doğrula
        boolean isValidPrice = false;
        String orderTypeLabel = "";
        String orderSide = "";
        String tradeOrderType = ""; // sendTradeExecution için order type
        
        // Maps the internal code to a display label, a BUY/SELL side and the camel-case order type
        // sent to the integration. An unrecognised code leaves isValidPrice false and the label
        // empty, so it ends in the invalid-price alert.
        switch (orderType) {
            case "SELL_LIMIT":
                // Sell Limit: son fiyatın ÜSTÜNDE
                isValidPrice = price > currentPrice;
                orderTypeLabel = "Sell Limit";
                orderSide = "SELL";
                tradeOrderType = "SellLimit";
                break;
                
            case "BUY_STOP":
                // Buy Stop: son fiyatın ÜSTÜNDE
                isValidPrice = price > currentPrice;
                orderTypeLabel = "Buy Stop";
                orderSide = "BUY";
                tradeOrderType = "BuyStop";
                break;
                
            case "SELL_STOP":
                // Sell Stop: son fiyatın ALTINDA
                isValidPrice = price < currentPrice;
                orderTypeLabel = "Sell Stop";
                orderSide = "SELL";
                tradeOrderType = "SellStop";
                break;
                
            case "BUY_LIMIT":
                // Buy Limit: son fiyatın ALTINDA
                isValidPrice = price < currentPrice;
                orderTypeLabel = "Buy Limit";
                orderSide = "BUY";
                tradeOrderType = "BuyLimit";
                break;
        }
        
        // Returns before any integration call, so a price on the wrong side of the market never
        // reaches sendTradeExecution.
        if (!isValidPrice) {
            showErrorAlert("Invalid Order",
                "Invalid price for " + orderTypeLabel + " order.\n" +
                "Current price: " + String.format("%.5f", currentPrice) + "\n" +
                "Order price: " + String.format("%.5f", price));
            return;
        }
        
        try {
            TradingIntegrationManager integrationManager = 
                TradingIntegrationManager.getInstance();
            
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("📋 Chart Pending Order Request:");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Order Type: " + orderType);
            System.out.println("   Side: " + orderSide);
            System.out.println("   Price: " + price);
            System.out.println("   Integration Active: " + integrationManager.isIntegrationActive());
            System.out.println("   Connected: " + integrationManager.isConnected());
            System.out.println("   Session Account: " + integrationManager.getCurrentSessionAccountNumber());
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            
            // ✅ Integration health check
            if (!integrationManager.isIntegrationActive()) {
                System.err.println("❌ Integration not active!");
                showErrorAlert("Connection Error", "Not connected to Broker Admin.\nPlease login first.");
                return;
            }
            
            // ✅ Map kullanarak sendTradeExecution çağır
            Map<String, Object> tradeData = new LinkedHashMap<>();
            // The order id is the current time in milliseconds, as text.
            tradeData.put("orderId", String.valueOf(System.currentTimeMillis()));
            tradeData.put("symbol", symbol);
            tradeData.put("type", orderSide);              // "SELL" veya "BUY"
            tradeData.put("orderType", tradeOrderType);    // "SellLimit", "BuyStop", vb.
            // Fixed 1.0 lot, matching the "1.00" shown in the menu labels.
            tradeData.put("volume", volume);
            tradeData.put("price", price);
            // Zero stop loss and take profit are sent with every order placed from the chart menu.
            tradeData.put("stopLoss", 0.0);
            tradeData.put("takeProfit", 0.0);
            tradeData.put("comment", "Chart Menu");
            
            // A false return and a thrown exception are both reported to the user, through
            // different alerts; nothing is retried.
            boolean success = integrationManager.sendTradeExecution(tradeData);
            
            if (success) {
                System.out.println("✅ Pending order sent: " + orderType + " " + symbol + " @ " + price);
                
                // Başarı bildirimi
                showInfoAlert("Order Sent", 
                    orderTypeLabel + " order sent:\n" +
                    "Symbol: " + symbol + "\n" +
                    "Volume: " + volume + " lot\n" +
                    "Price: " + String.format("%.5f", price));
            } else {
                showErrorAlert("Order Failed", "Failed to send " + orderTypeLabel + " order.\nCheck connection.");
            }
            
        } catch (Exception e) {
            System.err.println("❌ Error placing pending order: " + e.getMessage());
            // The exception message is shown to the user as it stands, after also being written to
            // standard error.
            showErrorAlert("Order Error", "Failed to place order: " + e.getMessage());
        }
    }
    
    /**
     * Open New Order Dialog
     */
    private void openNewOrderDialog() {
        System.out.println("📋 Open new order dialog for " + symbol);
        
        try {
            // The resource path is absolute on the classpath; a missing FXML or a load failure
            // ends in the catch below.
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/com/zalronix/view/NewOrderDialog.fxml")
            );
            
            Parent root = loader.load();
            // The controller exists only after load(), so the setup calls must follow it.
            NewOrderDialogController controller = loader.getController();
            
            controller.setSymbol(symbol);
            if (currentAccountNumber != null) {
                controller.setAccountNumber(currentAccountNumber);
            }
            
            // Dialog oluştur
            Dialog dialog = new Dialog<>();
            dialog.setTitle("New Order - " + symbol);
            dialog.getDialogPane().setContent(root);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
            
            if (getOwnerWindow() != null) {
                dialog.initOwner(getOwnerWindow());
            }
            
            // Handed over before showAndWait, which blocks until the dialog is closed.
            controller.setDialogReference(dialog);
            dialog.showAndWait();
            
            System.out.println("✅ New Order dialog closed");
            
        } catch (Exception e) {
            System.err.println("❌ Error opening New Order dialog: " + e.getMessage());
            e.printStackTrace();
            showErrorAlert("Error", "Could not open New Order dialog: " + e.getMessage());
        }
    }
    
    /**
     * Open Alert Dialog
     */
    private void openAlertDialog() {
        System.out.println("🔔 Open alert dialog for " + symbol + " at price " + String.format("%.5f", rightClickPrice));
        
        try {
            // AlertEditorDialog'u aç
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/com/zalronix/view/AlertEditorDialog.fxml")
            );
            
            Parent root = loader.load();
            AlertEditorDialogController controller = 
                loader.getController();
            
            // Mevcut sembolü ayarla
            List<String> symbols = new ArrayList<>();
            symbols.add(symbol);
            // The list holds only the chart's symbol, so the editor is offered that symbol alone.
            controller.setAvailableSymbols(symbols);
            
            // Dialog oluştur
            Dialog<ButtonType> dialog = 
                new Dialog<>();
            dialog.setTitle("Create Alert - " + symbol);
            dialog.getDialogPane().setContent(root);
            dialog.getDialogPane().getButtonTypes().addAll(
                ButtonType.OK,
                ButtonType.CANCEL
            );
            
            // Blocks until the user answers; only OK goes on to read the fields.
            Optional<ButtonType> result = dialog.showAndWait();
            
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // A null entry is ignored, and a non-null one is only logged here, not stored.
                AlertEntry alert = controller.getAlertEntryFromFields();
                if (alert != null) {
                    System.out.println("✅ Alert created: " + alert.getSymbol() + " " + 
                                     alert.getCondition() + " " + 
                                     alert.getValue());
                }
            }
            
        } catch (Exception e) {
            System.err.println("❌ Error opening Alert dialog: " + e.getMessage());
            e.printStackTrace();
            showErrorAlert("Error", "Could not open Alert dialog: " + e.getMessage());
        }
    }
    
    /**
     * Open Depth of Market
     */
    private void openDepthOfMarket() {
        System.out.println("📊 Open Depth of Market for " + symbol);
        
        try {
            // Sembol için digit/tick/contract bilgilerini al
            int symbolDigits = getSymbolDigits();
            double symbolTickSize = getSymbolTickSize();
            double symbolContractSize = getSymbolContractSize();
            
            // Chart penceresinin sahibini al
            Window ownerWindow = null;
            // The owner lookup has its own try so that a failure there still lets the panel open
            // without an owner.
            try {
                if (chartPane != null && chartPane.getScene() != null) {
                    ownerWindow = chartPane.getScene().getWindow();
                }
            } catch (Exception e) {
                System.out.println("⚠️ Could not get owner window for DOM: " + e.getMessage());
            }
            
            // DOM Panel oluştur
            DomTradePanel domPanel;
            
            // With an owner the five-argument constructor is used, otherwise the four-argument
            // one.
            if (ownerWindow != null) {
                domPanel = new DomTradePanel(
                    symbol,
                    symbolDigits,
                    symbolTickSize,
                    symbolContractSize,
                    ownerWindow
                );
            } else {
                domPanel = new DomTradePanel(
                    symbol,
                    symbolDigits,
                    symbolTickSize,
                    symbolContractSize
                );
            }
            
            // ✅ CRITICAL: Initialize with current prices
            // Try to get from member variables first
            double bid = currentBid;
            double ask = currentAsk;
            
            // If not available, use last candle close
            if ((bid <= 0 || ask <= 0) && !candles.isEmpty()) {
                double lastPrice = candles.get(candles.size() - 1).getClose();
                double spread = getTypicalSpread();
                bid = lastPrice;
                ask = lastPrice + spread;
            }
            
            System.out.println("📊 DOM Initial Prices: Bid=" + bid + ", Ask=" + ask);
            // Prices are set before show so the panel opens with them; the new panel then replaces
            // any earlier one in activeDomWindow, which is not closed here.
            domPanel.updatePrices(bid, ask);
            
            // Store reference
            activeDomWindow = domPanel;
            
            // Show window
            domPanel.show();
            
            System.out.println("✅ DOM Window opened for " + symbol);
            
        } catch (Exception e) {
            System.err.println("❌ Error opening DOM: " + e.getMessage());
            e.printStackTrace();
            // A failure here is reported through the info alert rather than the error alert the
            // other actions use.
            showInfoAlert("Error", "Failed to open Depth of Market: " + e.getMessage());
        }
    }
    
    
    /**
     * Get symbol digit precision
     */
    private int getSymbolDigits() {
        // Substring rules run in order, so the first match wins and the check is case-insensitive
        // through toUpperCase. "XAUUSD" gives 2; "USDJPY" gives 3 because JPY is tested before the
        // index rule, whose "DJ" it also contains; "EURUSD" falls through to 5, as does null.
        if (symbol == null) return 5;
        
        String upperSymbol = symbol.toUpperCase();
        if (upperSymbol.contains("XAU")) return 2;  // Gold
        if (upperSymbol.contains("XAG")) return 3;  // Silver
        if (upperSymbol.contains("JPY")) return 3;  // JPY pairs
        if (upperSymbol.contains("OIL") || upperSymbol.contains("USO") || 
            upperSymbol.contains("WTI") || upperSymbol.contains("BRENT")) return 2;
        if (upperSymbol.contains("NAS") || upperSymbol.contains("SPX") || 
            upperSymbol.contains("DJ") || upperSymbol.contains("DAX")) return 2;
        if (upperSymbol.contains("BTC") || upperSymbol.contains("ETH")) return 2;
        
        return 5; // Forex default
    }
    
    /**
     * Get symbol tick size
     */
    private double getSymbolTickSize() {
        // A tick is one unit in the last digit: 5 digits gives 1e-5, 3 gives 0.001 and 2 gives
        // 0.01; Math.pow returns the nearest double, not an exact decimal.
        int digits = getSymbolDigits();
        return Math.pow(10, -digits);
    }
    
    /**
     * Get symbol contract size
     */
    private double getSymbolContractSize() {
        // Same first-match substring scan as getSymbolDigits but with its own list: "XAUUSD" gives
        // 100, "BTCUSD" 1, and anything unmatched, or null, 100000.
        if (symbol == null) return 100000.0;
        
        String upperSymbol = symbol.toUpperCase();
        if (upperSymbol.contains("XAU")) return 100.0;  // Gold
        if (upperSymbol.contains("XAG")) return 5000.0; // Silver
        if (upperSymbol.contains("OIL") || upperSymbol.contains("USO")) return 1000.0;
        if (upperSymbol.contains("BTC")) return 1.0;
        if (upperSymbol.contains("ETH")) return 1.0;
        if (upperSymbol.contains("NAS") || upperSymbol.contains("SPX") || 
            upperSymbol.contains("DJ")) return 1.0;
        
        return 100000.0; // Forex default
    }
    
    /**
     * Toggle One Click Trading
     */
    private void toggleOneClickTrading() {
        // The field is flipped first and the new value passed to setShowOneClickTrading; the check
        // item picks it up the next time the menu shows.
        showOneClickTrading = !showOneClickTrading;
        setShowOneClickTrading(showOneClickTrading);
        System.out.println("⚡ One Click Trading: " + (showOneClickTrading ? "ON" : "OFF"));
    }
    
}
