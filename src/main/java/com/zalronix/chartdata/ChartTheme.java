package com.zalronix.chartdata;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * ============================================================================
 * CHART THEME INTERFACE - Color System Contract
 * ============================================================================
 * <p>
 * Bu arayüz, grafik teması için tüm renk, yazı tipi ve stil gereksinimlerini tanımlar.
 * ============================================================================
 */
public interface ChartTheme {

    // ========================================================================
    // THEME META INFORMATION
    // ========================================================================

    /**
     * Tema adı
     */
    String getName();

    /**
     * Tema açıklaması
     */
    String getDescription();

    // ========================================================================
    // BACKGROUND COLORS
    // ========================================================================

    /**
     * Ana chart arka plan rengi
     */
    Color getBackgroundColor();

    /**
     * Y ekseni (fiyat) arka plan rengi
     */
    Color getPriceAxisBackgroundColor();

    /**
     * X ekseni (zaman) arka plan rengi
     */
    Color getTimeAxisBackgroundColor();

    /**
     * Volume alanı arka plan rengi
     */
    Color getVolumeAreaBackgroundColor();

    // ========================================================================
    // GRID & LINES
    // ========================================================================

    /**
     * Grid çizgileri rengi
     */
    Color getGridColor();

    /**
     * İkincil grid çizgileri rengi
     */
    Color getMinorGridColor();

    /**
     * Grid çizgisi kalınlığı
     */
    double getGridLineWidth();

    // ========================================================================
    // CANDLE/BAR COLORS
    // ========================================================================

    /**
     * Yükseliş mumu/barı dolgusu
     */
    Color getBullishCandleColor();

    /**
     * Düşüş mumu/barı dolgusu
     */
    Color getBearishCandleColor();

    /**
     * Yükseliş mumu kenarlık rengi
     */
    Color getBullishCandleBorderColor();

    /**
     * Düşüş mumu kenarlık rengi
     */
    Color getBearishCandleBorderColor();

    /**
     * Wick (fitil) rengi
     */
    Color getWickColor();

    /**
     * Doji mumu rengi (open == close)
     */
    Color getDojiColor();

    // ========================================================================
    // VOLUME COLORS
    // ========================================================================

    /**
     * Yükseliş volume bar rengi
     */
    Color getBullishVolumeColor();

    /**
     * Düşüş volume bar rengi
     */
    Color getBearishVolumeColor();

    // ========================================================================
    // LIVE PRICE LINES (Bid/Ask)
    // ========================================================================

    /**
     * Bid fiyatı çizgisi
     */
    Color getBidLineColor();

    /**
     * Ask fiyatı çizgisi
     */
    Color getAskLineColor();

    /**
     * Current price çizgisi
     */
    Color getCurrentPriceLineColor();

    /**
     * Bid rozeti rengi
     */
    Color getBidBadgeColor();

    /**
     * Ask rozeti rengi
     */
    Color getAskBadgeColor();

    /**
     * Rozet metni rengi
     */
    Color getPriceBadgeTextColor();

    // ========================================================================
    // TEXT COLORS
    // ========================================================================

    /**
     * Ana metin rengi
     */
    Color getTextColor();

    /**
     * İkincil metin rengi
     */
    Color getSecondaryTextColor();

    /**
     * Fiyat ekseni yazı rengi
     */
    Color getPriceAxisTextColor();

    /**
     * Zaman ekseni yazı rengi
     */
    Color getTimeAxisTextColor();

    // ========================================================================
    // CROSSHAIR & CURSOR
    // ========================================================================

    /**
     * Crosshair (artı işareti) rengi
     */
    Color getCrosshairColor();

    /**
     * Crosshair label kutusu arka plan rengi
     */
    Color getCrosshairLabelBackgroundColor();

    /**
     * Crosshair label kutusu metin rengi
     */
    Color getCrosshairLabelTextColor();

    // ========================================================================
    // BORDERS & SEPARATORS
    // ========================================================================

    /**
     * Ana çerçeve rengi
     */
    Color getBorderColor();

    /**
     * Ayırıcı çizgisi rengi
     */
    Color getAxisSeparatorColor();

    // ========================================================================
    // SELECTION & HOVER
    // ========================================================================

    /**
     * Seçim (selection) rengi
     */
    Color getSelectionColor();

    /**
     * Hover durumu rengi
     */
    Color getHoverColor();

    // ========================================================================
    // ORDER MARKERS
    // ========================================================================

    /**
     * Alım işaret rengi (BUY)
     */
    Color getBuyOrderColor();

    /**
     * Satım işaret rengi (SELL)
     */
    Color getSellOrderColor();

    /**
     * Stop Loss çizgisi rengi
     */
    Color getStopLossColor();

    /**
     * Take Profit çizgisi rengi
     */
    Color getTakeProfitColor();

    /**
     * Bekleyen emir rengi
     */
    Color getPendingOrderColor();

    // ========================================================================
    // INDICATOR COLORS
    // ========================================================================

    /**
     * İndikatör renk paleti
     */
    Color[] getIndicatorColors();

    /**
     * Tek bir indikatör rengi index'e göre (palet başa sarar)
     */
    default Color indicatorColor(int index) {
        // The index wraps around the palette, so with 8 colors index 9 gives colors[1]. A negative
        // index or an empty palette throws.
        Color[] colors = getIndicatorColors();
        return colors[index % colors.length];
    }

    // ========================================================================
    // DRAWING TOOLS
    // ========================================================================

    /**
     * Çizim aracı rengi
     */
    Color getDrawingToolColor();

    /**
     * Fibonacci seviyeleri rengi
     */
    Color getFibonacciColor();

    /**
     * Trend line rengi
     */
    Color getTrendLineColor();

    /**
     * Support/Resistance rengi
     */
    Color getSupportResistanceColor();

    // ========================================================================
    // FONT SETTINGS
    // ========================================================================

    /**
     * Ana font (grafik metinleri için)
     */
    Font getMainFont();

    /**
     * Fiyat eksen fontu
     */
    Font getPriceAxisFont();

    /**
     * Zaman eksen fontu
     */
    Font getTimeAxisFont();

    /**
     * OHLC bilgisi fontu
     */
    Font getOhlcFont();

    /**
     * Fiyat rozeti fontu
     */
    Font getPriceBadgeFont();

    // ========================================================================
    // OPACITY / ALPHA SETTINGS
    // ========================================================================

    /**
     * Volume alanı opaklığı
     */
    double getVolumeOpacity();

    /**
     * Grid opaklığı
     */
    double getGridOpacity();

    /**
     * Çizim araç dolgu opaklığı
     */
    double getDrawingFillOpacity();

    // ========================================================================
    // UTILITIES (DEFAULT METHODS)
    // ========================================================================

    /**
     * Rengi açar: parlaklık (1 + factor) ile çarpılır
     */
    default Color brighten(Color c, double factor) {
        // Multiplies brightness by 1 + factor. For example, factor 0.2 gives 1.2 times the
        // brightness, which deriveColor caps at full.
        return c.deriveColor(0, 1, 1 + factor, 1);
    }

    /**
     * Rengi koyulaştır
     */
    default Color darken(Color c, double factor) {
        // Scales brightness by 1 - factor. A factor of 1 or more gives black.
        return c.deriveColor(0, 1, 1 - factor, 1);
    }

    /**
     * Rengin opaklığını değiştir
     */
    default Color withOpacity(Color c, double opacity) {
        // Replaces the alpha while keeping RGB. The opacity must be within 0 to 1, or the Color
        // constructor throws.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), opacity);
    }

    /**
     * Temayı JavaFX CSS stil stringi olarak döndür
     */
    String getStyle();
}
