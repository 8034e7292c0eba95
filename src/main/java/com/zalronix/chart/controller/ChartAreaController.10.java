package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.drawing.DrawingObject;
import com.zalronix.chartdata.CurrentPriceLineManager;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.model.Order;
import com.zalronix.model.Trade;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {
	
    // UI Components
    @FXML private AnchorPane priceChartPane;
    private CurrentPriceLineManager currentPriceLineManager;

    // State
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);
    
    private boolean autoScrollEnabled = true;
    private Timeline priceUpdateTimeline;
    private ChartViewport viewport;
    private com.zalronix.model.ChartType currentChartType = com.zalronix.model.ChartType.CANDLE;
    private Random random = new Random();
    
    private Timeline candleUpdateTimer;
    
   
    private boolean isReceivingLiveData = false;
    private final Object chartDataLock = new Object();
    
    
    private double currentBid = 1.08500;
    private double currentAsk = 1.08520;
    private boolean showPriceLines = true;

    
    
    private LocalDateTime lastCandleTime = null;
    private int timeframeMinutes = 15;
    
    
    
    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();
    
	 // ========== مؤشرات فنية ==========
    private final List<TechnicalIndicator> indicators = new ArrayList<>();
    
 // ========== إعدادات العرض ==========
    private double viewStartIndex = 0;
    private double viewEndIndex = 100;
    private Color bullishColor = Color.web("#00ff00");
    private Color bearishColor = Color.RED;
    
    // ========== نظام التصميم ==========
    private final StyleManager styleManager = new StyleManager();
    
    // ========== أدوات الرسم ==========
    private final List<DrawingObject> drawingObjects = new ArrayList<>();
    
    // ========== تكوينات العرض ==========
    private boolean gridVisible = true;
    private boolean volumesVisible = true;
    private boolean ohlcVisible = false;
    
    
    // ========== بيانات التداول ==========
    private final List<Trade> activeTrades = new ArrayList<>();
    private final List<Order> pendingOrders = new ArrayList<>();
    
    private MarketWatchAreaController marketWatchController;
    
    
    /**
     * مزامنة الرسم البياني مع بيانات MarketWatch الجارية
     */
    public void syncChartWithMarketData(double newBid, double newAsk) {
        System.out.println("🔔 syncChartWithMarketData called: " + 
                          symbolProperty.get() + " Bid=" + newBid + " Ask=" + newAsk);
        
        this.currentBid = newBid;
        this.currentAsk = newAsk;
        
        // ✅ تحديث خطوط الأسعار أولاً
        if (currentPriceLineManager != null && viewport != null) {
            // The price range and pane height go to the line manager before the prices, so the new
            // bid and ask are placed against the current viewport. When the pane is absent, a
            // fixed height of 458 is used.
            currentPriceLineManager.setPriceRange(
                viewport.getMinPrice(), 
                viewport.getMaxPrice(), 
                priceChartPane != null ? priceChartPane.getHeight() : 458
            );
            currentPriceLineManager.updatePrices(newBid, newAsk);
        }
        
        // ✅ إذا لم يكن هناك شموع، أنشئ أول شمعة
        if (chartData.isEmpty()) {
            // Mid price is the average of bid and ask. For example, (1.08500 + 1.08520) / 2 =
            // 1.08510.
            double midPrice = (newBid + newAsk) / 2.0;
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime roundedTime = roundTimeToTimeframe(now, timeframeMinutes);
            
            CandleData firstCandle = new CandleData(
                roundedTime,
                midPrice, midPrice, midPrice, midPrice,
                1
            );
            chartData.add(firstCandle);
            
            updateViewportToLatest();
            requestRedraw();
            System.out.println("✅ Initial candle created at " + roundedTime + " with price " + midPrice);
            return;
        }
        
        requestRedraw();
        
        Platform.runLater(() -> {
            if (showPriceLines) {
               
            }
        });
    }

    /**
     * تحديث أخر شمعة بالبيانات الحقيقية
     */
    private void updateLatestCandleWithLiveData(double bid, double ask) {
        if (chartData.isEmpty()) return;
        
        int lastIndex = chartData.size() - 1;
        CandleData lastCandle = chartData.get(lastIndex);
        
        // نحدث قيم الشمعة (High, Low, Close)
        double updatedHigh = Math.max(lastCandle.getHigh(), Math.max(bid, ask));
        double updatedLow = Math.min(lastCandle.getLow(), Math.min(bid, ask));
        double midPrice = (bid + ask) / 2.0;
        // Volume here counts ticks, one per update, rather than traded size.
        long newVolume = lastCandle.getVolume() + 1; // زيادة الحجم
        
        // إنشاء شمعة محدثة
        CandleData updatedCandle = new CandleData(
            lastCandle.getTime(),
            lastCandle.getOpen(),
            updatedHigh,
            updatedLow,
            midPrice,
            newVolume
        );
        
        // The candle is replaced rather than mutated, so listeners of the observable list see a
        // set change. All indicators are then recalculated over the whole series on every tick.
        chartData.set(lastIndex, updatedCandle);
        
        // تحديث المؤشرات
        for (TechnicalIndicator indicator : indicators) {
            indicator.calculate(chartData);
        }
        
        System.out.println(String.format("📊 Updated candle: O=%.5f H=%.5f L=%.5f C=%.5f", 
            updatedCandle.getOpen(), updatedCandle.getHigh(), 
            updatedCandle.getLow(), updatedCandle.getClose()));
    }
    
    
    /**
     * الانتقال إلى أحدث شمعة
     */
    private void scrollToLatestCandle() {
        if (chartData.isEmpty()) return;
        
        int totalCandles = chartData.size();
        int visibleCandles = 100;
        
        // The end index is two past the last candle, leaving a small empty margin on the right.
        // The start keeps 100 candles in view and is clamped at 0 when there are fewer.
        viewEndIndex = totalCandles + 2;
        viewStartIndex = Math.max(0, totalCandles - visibleCandles);
        
        updateViewport();
        System.out.println("📍 Scrolled to latest candle: " + totalCandles);
    }
    
    
    
 // إضافة شمعة جديدة حسب الـ timeframe
    public void createNewCandleAtTimeframe() {
    	
    	// This only runs in live mode. The simulation path adds candles through addNewCandle
    	// instead.
    	if (!isReceivingLiveData) {
            return; // لا نتدخل إذا لم تكن هناك بيانات حية
        }
    	
        // Reading and appending the last candle is done under chartDataLock, the same lock
        // updateCandle uses. Other writers to chartData do not take this lock.
        synchronized (chartDataLock) {
            if (chartData.isEmpty()) return;
            
            // الحصول على الشمعة الأخيرة
            CandleData lastCandle = chartData.get(chartData.size() - 1);
            
            // حساب وقت الشمعة الجديدة بناءً على الـ timeframe المختار
            LocalDateTime newTime = lastCandle.getTime().plusMinutes(timeframeMinutes);
            double lastClose = lastCandle.getClose();
            
                                     
            
            // A mid price of zero or below means no tick has arrived yet, so the previous close is
            // used instead. In that case the new candle is a flat line at the last close.
            double midPrice = (currentBid + currentAsk) / 2.0;
            
            if (midPrice <= 0) {
                midPrice = lastClose;
            }
            
            // إنشاء سعر الافتتاح (يساوي إغلاق الشمعة السابقة)
            double open = lastClose;
            double close = midPrice;
            
            // حساب High و Low
            double high = Math.max(open, close);
            double low = Math.min(open, close);
            
            // الحجم الابتدائي
            long initialVolume = 100;

 // إنشاء الشمعة الجديدة
            CandleData newCandle = new CandleData(
                newTime,
                open,
                high,
                low,
                close,
                initialVolume
            );
            
            chartData.add(newCandle);
            lastCandleTime = newTime;
            
            System.out.println("🕯️ New candle created at " + 
                newTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            
            
            // Scrolling and redrawing are posted to the FX thread, since this method may be called
            // from outside it.
            Platform.runLater(() -> {
                // تحديث العرض
                if (autoScrollEnabled) {
                    scrollToLatestCandle();
                }
                requestRedraw();
            });
            
        }
    }
    
    /**
     * تعديل الشموع السابقة لتتناسب مع السعر الحالي
     */
    private void adjustCandlesToMatchPrice(double targetPrice) {
        // Fewer than 10 candles leaves the data unchanged. Each of the last 10 candles is shifted
        // by its own offset, so every adjusted close becomes exactly targetPrice while the
        // candle's shape is kept.
        if (chartData.size() < 10) return;
        
        // تعديل آخر 10 شموع
        for (int i = Math.max(0, chartData.size() - 10); i < chartData.size(); i++) {
            CandleData candle = chartData.get(i);
            double offset = targetPrice - candle.getClose();
            
            CandleData adjusted = new CandleData(
                candle.getTime(),
                candle.getOpen() + offset,
                candle.getHigh() + offset,
                candle.getLow() + offset,
                candle.getClose() + offset,
                candle.getVolume()
            );
            
            chartData.set(i, adjusted);
        }
    }
    
    
    /**
     * إيقاف محاكاة الأسعار
     */
    public void stopLivePriceSimulation() {
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            // The fields are set to null so that a later start begins fresh and enableLiveDataMode
            // does not stop a stale timeline.
            priceUpdateTimeline = null;
        }
        if (candleUpdateTimer != null) {
            candleUpdateTimer.stop();
            candleUpdateTimer = null;
        }
    }
	   
 
    /**
     * محاكاة أسعار حية واقعية
     */   
	public void startRealisticPriceSimulation() {
        // Any running timelines are stopped first, so repeated calls do not stack up timers.
        stopLivePriceSimulation();
        
        // ✅ إذا كنا نتلقى بيانات حية، لا نشغل المحاكاة
        if (isReceivingLiveData) {
            System.out.println("📡 Using live data from Market Watch - simulation disabled");
            return;
        }
        
        priceUpdateTimeline = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> {
                // The flag is checked again on each tick, because live mode may be switched on
                // after the timeline has started.
                if (!isReceivingLiveData) {
                    updateCurrentCandlePrice();
                }
            })
        );
        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();
        
        startCandleTimer();
        System.out.println("📈 Realistic price simulation started with " + timeframeMinutes + " minute candles");
    }
	   
	   
	   /**
     * إنشاء إطار زمني للشموع حسب timeframe   
	 */   
	private void startCandleTimer() {
        // Minutes left until the next timeframe boundary. For example, at 10:07 with 15-minute
        // candles, 15 - (7 % 15) = 8, so the first candle opens at about 10:15. Exactly on a
        // boundary this gives a full timeframe rather than zero. Seconds are ignored, so the wait
        // can run up to a minute late.
        int minutesUntilNextCandle = timeframeMinutes - (LocalDateTime.now().getMinute() % timeframeMinutes);
        
        // The one-shot timer runs once to line up with the boundary, then sets up the repeating
        // timer. Until it fires, candleUpdateTimer is still null, so calling
        // stopLivePriceSimulation before then leaves this timer running.
        Timeline initialTimer = new Timeline(
            new KeyFrame(Duration.minutes(minutesUntilNextCandle), e -> {
                addNewCandle();
                // بعد أول إطار زمني، نكرر كل timeframeMinutes
                candleUpdateTimer = new Timeline(
                    new KeyFrame(Duration.minutes(timeframeMinutes), e2 -> addNewCandle())
                );
                candleUpdateTimer.setCycleCount(Timeline.INDEFINITE);
                candleUpdateTimer.play();
            })
        );
        initialTimer.play();
        
        System.out.println("⏰ Next candle in " + minutesUntilNextCandle + " minutes");
    }
	   
	   
    /**
     * محاكاة تحديث الشمعة الحالية
     */
    private void updateCurrentCandlePrice() {
        if (chartData.isEmpty() || isReceivingLiveData) return;  // إذا كنا نتلقى بيانات حية
        
        CandleData currentCandle = chartData.get(chartData.size() - 1);
        
        double volatility = 0.0001;
        // Each step is uniform in ±0.00005 (half the volatility), applied once per second.
        double change = (random.nextDouble() - 0.5) * volatility;
        double newClose = currentCandle.getClose() + change;
        
        CandleData updatedCandle = new CandleData(
            currentCandle.getTime(),
            currentCandle.getOpen(),
            Math.max(currentCandle.getHigh(), newClose),
            Math.min(currentCandle.getLow(), newClose),
            newClose,
            currentCandle.getVolume() + random.nextInt(10)
        );
        
        chartData.set(chartData.size() - 1, updatedCandle);
        requestRedraw();
    }
	 
	 
    // تفعيل وضع البيانات الحية وإيقاف المحاكاة الداخلية
    public void enableLiveDataMode() {
        // Only the price timeline is stopped here; the candle timer keeps adding flat candles.
        // enableSimulationMode does not restart anything by itself.
        isReceivingLiveData = true;
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            System.out.println("🛑 Internal simulation stopped - using live data");
        }
    }
    
    public void enableSimulationMode() {
        isReceivingLiveData = false;
        System.out.println("🔄 Switched back to simulation mode");
    }
	 
	   
    /**
     * إضافة شمعة جديدة
     */ 
	private void addNewCandle() {
        if (chartData.isEmpty()) return;
        
        CandleData lastCandle = chartData.get(chartData.size() - 1);
        LocalDateTime newTime = lastCandle.getTime().plusMinutes(timeframeMinutes);
        double lastClose = lastCandle.getClose();
        
        double newOpen = lastClose;
        // The new candle starts flat at the previous close. Later ticks widen it.
        double newClose = newOpen;
        double newHigh = newClose;
        double newLow = newClose;
        long newVolume = 100 + random.nextInt(500);
        
        CandleData newCandle = new CandleData(newTime, newOpen, newHigh, newLow, newClose, newVolume);
        chartData.add(newCandle);
        lastCandleTime = newTime;
        
        if (autoScrollEnabled) {
            updateViewportToLatest();
        }
        
        System.out.println("🕯️ New " + timeframeMinutes + "M candle added at " + 
            newTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        
        requestRedraw();
    }
   

	
    // ========== Property Accessors ==========
    public boolean isCrosshairEnabled() {
        return crosshairEnabledProperty.get();
    }
    
    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabledProperty.set(enabled);
    }
    
    // ========== Data management ==========
    
    public List<CandleData> getCandles() {
        // These methods return copies, so callers cannot change the internal lists.
        return new ArrayList<>(chartData);
    }
    
    public List<OhlcData> getCandlesAsOhlc() {
        List<OhlcData> ohlcList = new ArrayList<>();
        for (CandleData candle : chartData) {
            ohlcList.add(new OhlcData(
                candle.getTime(),
                candle.getOpen(),
                candle.getHigh(),
                candle.getLow(),
                candle.getClose(),
                candle.getVolume()
            ));
        }
        return ohlcList;
    }
	   
	   
    
    /**
     * تحديث أخر شمعة بالبيانات الجارية
     */
    public void updateFromMarketWatch(String symbol, double newBid, double newAsk) {
        // Ticks for any symbol other than the chart's own are ignored. A null symbol argument
        // simply does not match.
        if (!symbolProperty.get().equals(symbol)) return;
        
        this.currentBid = newBid;
        this.currentAsk = newAsk;
        
        if (currentPriceLineManager != null && viewport != null) {
            currentPriceLineManager.setPriceRange(
                viewport.getMinPrice(), viewport.getMaxPrice(),
                priceChartPane != null ? priceChartPane.getHeight() : 458
            );
            currentPriceLineManager.updatePrices(newBid, newAsk);
        }
        
        if (chartData.isEmpty()) {
            double midPrice = (newBid + newAsk) / 2.0;
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime roundedTime = roundTimeToTimeframe(now, timeframeMinutes);
            
            CandleData firstCandle = new CandleData(
                roundedTime, midPrice, midPrice, midPrice, midPrice, 1
            );
            chartData.add(firstCandle);
            
            updateViewportToLatest();
            requestRedraw();
            System.out.println("✅ Initial candle created at " + roundedTime + " with price " + midPrice);
            return;
        }
        
        CandleData currentCandle = chartData.get(chartData.size() - 1);
        double midPrice = (newBid + newAsk) / 2.0;
        // Unlike updateLatestCandleWithLiveData, high and low follow the mid price and not the raw
        // bid and ask.
        double newHigh = Math.max(currentCandle.getHigh(), midPrice);
        double newLow = Math.min(currentCandle.getLow(), midPrice);
        
        CandleData updatedCandle = new CandleData(
            currentCandle.getTime(),
            currentCandle.getOpen(),
            newHigh,
            newLow,
            midPrice,
            currentCandle.getVolume() + 1
        );
        
        chartData.set(chartData.size() - 1, updatedCandle);
        requestRedraw();
    }
    
		
    private LocalDateTime roundTimeToTimeframe(LocalDateTime time, int tfMinutes) {
        int minutes = time.getMinute();
        // Integer division floors to the start of the bucket. For example, minute 37 with a
        // 15-minute timeframe gives (37 / 15) * 15 = 30. Only minutes are rounded, so this assumes
        // the timeframe divides an hour; a 60-minute or longer timeframe always gives minute 0.
        int roundedMinutes = (minutes / tfMinutes) * tfMinutes;
        return time.withMinute(roundedMinutes).withSecond(0).withNano(0);
    }
       
	   
    /**
     * إضافة شمعة جديدة من البيانات الحقيقية
     */
    public void addCandleFromRealData(CandleData newCandle) {
        if (newCandle == null) return;
        chartData.add(newCandle);
        
        // The appended candle is not checked for time order or duplicates.
        if (autoScrollEnabled) {
            updateViewportToLatest();
        }
        requestRedraw();
    }
    
    /**
     * تحميل بيانات تاريخية
     */
    public void loadHistoricalData(List<CandleData> historicalData) {
        // Null or empty input keeps the existing data instead of clearing the chart.
        if (historicalData == null || historicalData.isEmpty()) return;
        
        chartData.clear();
        chartData.addAll(historicalData);
        
        updateViewportToLatest();
        requestRedraw();
        
        System.out.println("✅ Loaded " + historicalData.size() + " real candles");
    }
	   
    /**
     * ربط بـ MarketWatch للحصول على البيانات الجارية
     */
    public void setMarketWatchController(MarketWatchAreaController controller) {
        this.marketWatchController = controller;
        System.out.println("✅ MarketWatch linked");
    }
    
    public MarketWatchAreaController getMarketWatchController() {
        return marketWatchController;
    }
	   
	   
	   
    /**
     * تغيير نوع المخطط
     */
    public void setCurrentChartType(com.zalronix.model.ChartType chartType) {
        if (chartType == null) return;
        this.currentChartType = chartType;
        System.out.println("✅ Chart type: " + chartType.name());
        requestRedraw();
    }
    
    public com.zalronix.model.ChartType getCurrentChartType() {
        return currentChartType;
    }

 // ========== التكامل الخارجي ==========

    /**
     * إظهار حوار إضافة مؤشرات
     */
    public void showIndicatorsDialog() {
        System.out.println("📊 Opening indicators dialog...");
    }
       
	   
    /**
     * إعادة تحميل الرسم البياني
     */
    public void refreshChart() {
        requestRedraw();
        System.out.println("🔄 Chart refreshed");
    }
    
    /**
     * إظهار خصائص الرسم البياني
     */
    public void showProperties() {
        System.out.println("⚙️ Opening chart properties...");
    }
       
	   
    /**
     * الحصول على الإطار الزمني الحالي
     */
    public String getCurrentTimeframe() {
    	return getTimeframe();
    }
	public double getCurrentBid() {
		return currentBid;
	}
	public double getCurrentAsk() {
		return currentAsk;
	}

	
	public Color getBullishColor() {
		return bullishColor;
	}
	public Color getBearishColor() {
		return bearishColor;
	}
    
 // ========== التداول السريع ==========
    
    /**
     * تنفيذ صفقة بنقرة واحدة
     */
    public void executeOneClickTrade(String action, double price, double volume) {
        System.out.println("🔄 Executing one-click trade: " + 
            action + " @ " + price + " Vol: " + volume);
    }
    
    // ========== التكوين واللوحة ==========
    
    public boolean isGridVisible() { return gridVisible; }
    public boolean isVolumesVisible() { return volumesVisible; }
    


 // ========== إدارة الصفقات والأوامر ==========
    
    /**
     * إضافة صفقة نشطة
     */
    public void addActiveTrade(Trade trade) {
        if (trade != null) {
            activeTrades.add(trade);
            requestRedraw();
            System.out.println("✅ Trade added: " + trade.getSymbol());
        }
    }
    
    /**
     * إضافة أمر معلق
     */
    public void addPendingOrder(Order order) {
        if (order != null) {
            pendingOrders.add(order);
            requestRedraw();
            System.out.println("✅ Order added: " + order.getSymbol());
        }
    }
    
    /**
     * إزالة صفقة
     */
    public void removeActiveTrade(Trade trade) {
        if (trade != null) {
            activeTrades.remove(trade);
            requestRedraw();
            System.out.println("✅ Trade removed: " + trade.getSymbol());
        }
    }
    
    /**
     * إزالة أمر معلق
     */
    public void removePendingOrder(Order order) {
        if (order != null) {
            pendingOrders.remove(order);
            requestRedraw();
            System.out.println("✅ Order removed: " + order.getSymbol());
        }
    }
    
    /**
     * الحصول على الصفقات النشطة
     */
    public List<Trade> getActiveTrades() {
        return new ArrayList<>(activeTrades);
    }
    
    /**
     * الحصول على الأوامر المعلقة
     */
    public List<Order> getPendingOrders() {
        return new ArrayList<>(pendingOrders);
    }

    public boolean isOhlcVisible() { return ohlcVisible; }
    
    // ========== Setters ==========
    
    public void setGridVisible(boolean visible) {
        this.gridVisible = visible;
        requestRedraw();
    }
    
    public void setVolumesVisible(boolean visible) {
        this.volumesVisible = visible;
        requestRedraw();
    }
    
    public void setOhlcVisible(boolean visible) {
        this.ohlcVisible = visible;
        requestRedraw();
    }
    
 // ========== إدارة الأنماط ==========
    
    /**
     * الحصول على مدير الأنماط
     */
    public StyleManager getStyleManager() {
        return styleManager;
    }
    
    // ========== إدارة أدوات الرسم ==========
    
    /**
     * الحصول على كائنات الرسم
     */
    public List<DrawingObject> getDrawingObjects() {
        return new ArrayList<>(drawingObjects);
    }
    
    /**
     * إضافة كائن رسم
     */
    public void addDrawingObject(DrawingObject drawing) {
        if (drawing != null) {
            drawingObjects.add(drawing);
            requestRedraw();
            System.out.println("✅ Drawing object added: " + drawing.getClass().getSimpleName());
        }
    }
    
    /**
     * إزالة كائن رسم
     */
    public void removeDrawingObject(DrawingObject drawing) {
        // The redraw happens only if the object was actually in the list.
        if (drawing != null && drawingObjects.remove(drawing)) {
            requestRedraw();
            System.out.println("✅ Drawing object removed");
        }
    }
    
    /**
     * مسح جميع كائنات الرسم
     */
    public void clearDrawingObjects() {
        drawingObjects.clear();
        requestRedraw();
        System.out.println("✅ All drawing objects cleared");
    }
    
    /**
     * تفعيل أداة رسم
     * @param toolName اسم الأداة (verticalLine, horizontalLine, trendLine, fibonacci, rectangle)
     */
    public void activateTool(String toolName) {
        if (toolName == null) {
            System.out.println("⚠️ Tool name is null");
            return;
        }
        
        System.out.println("🎨 Activating drawing tool: " + toolName);
        
        // Matching ignores case, and both camel and snake forms are accepted.
        switch (toolName.toLowerCase()) {
            case "verticalline":
            case "vertical_line":
                System.out.println("✅ Vertical line tool activated");
                break;
                
            case "horizontalline":
            case "horizontal_line":
                System.out.println("✅ Horizontal line tool activated");
                break;
                
            case "trendline":
            case "trend_line":
                System.out.println("✅ Trend line tool activated");
                break;
                
            case "fibonacci":
            case "fib":
                System.out.println("✅ Fibonacci tool activated");
                break;
                
            case "rectangle":
            case "rect":
                System.out.println("✅ Rectangle tool activated");
                break;
                
            default:
                System.out.println("⚠️ Unknown tool: " + toolName);
                break;
        }
    }
    
	   
	   
	   
    /**
     * تحديث آخر شمعة بشمعة جديدة
     */
    public void updateCandle(CandleData candle) {
        if (candle == null) {
            System.out.println("⚠️ Cannot update: candle is null");
            return;
        }
        
        // The write is posted to the FX thread because chartData is observable and may be bound to
        // UI. On an empty list the candle is appended instead of replacing the last one.
        Platform.runLater(() -> {
            synchronized (chartDataLock) {
                if (!chartData.isEmpty()) {
                    int lastIndex = chartData.size() - 1;
                    chartData.set(lastIndex, candle);
                    requestRedraw();
                    
                } else {
                    chartData.add(candle);
                    requestRedraw();
                    
                }
            }
        });
    }
    
    
    /**
     * تحميل بيانات شموع
     */
    public void setData(List<CandleData> candles) {
        loadHistoricalData(candles);
    }
    
    /**
     * إضافة مؤشر فني
     * @param name اسم المؤشر (RSI, MA, MACD, BB, etc.)
     * @param parameters معاملات المؤشر (مثل: period=14)
     */
    public void addIndicator(String name, String parameters) {
        if (name == null || name.isEmpty()) {
            System.out.println("⚠️ Indicator name is null or empty");
            return;
        }
        
        System.out.println("📊 Adding indicator: " + name + " with params: " + parameters);
        
        // Names are matched without regard to case. Each branch only logs and does not add
        // anything to the indicators list.
        switch (name.toUpperCase()) {
            case "RSI":
                System.out.println("✅ RSI indicator added (stub)");
                break;
                
            case "MA":
            case "SMA":
            case "EMA":
                System.out.println("✅ Moving Average indicator added (stub)");
                break;
                
            case "MACD":
                System.out.println("✅ MACD indicator added (stub)");
                break;
                
            case "BB":
            case "BOLLINGER":
                System.out.println("✅ Bollinger Bands indicator added (stub)");
                break;
                
            case "STOCHASTIC":
            case "STOCH":
                System.out.println("✅ Stochastic indicator added (stub)");
                break;
                
            case "ATR":
                System.out.println("✅ ATR indicator added (stub)");
                break;
                
            case "CCI":
                System.out.println("✅ CCI indicator added (stub)");
                break;
                
            default:
                System.out.println("⚠️ Unknown indicator: " + name);
                break;
        }
        
        requestRedraw();
    }
    

    /**
     * مؤشر فني
     */
    public interface TechnicalIndicator {
        String getName();
        void calculate(List<CandleData> data);
        void draw(GraphicsContext gc, ChartAreaController controller);
        Map<String, Object> getParameters();
        void setParameters(Map<String, Object> params);
    }
    
    
    
}
