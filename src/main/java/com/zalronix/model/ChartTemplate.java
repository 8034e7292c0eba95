/*
 * Holds the appearance settings of one chart: colors, bid and ask line styles and widths,
 * visibility flags, chart type, visible candle count, and JSON strings for indicators and drawing
 * objects. Settings reach disk as a flat Properties map. toProperties turns each color into a
 * #rrggbb string and the other persisted values into text, and loadFromProperties parses them
 * back, using a fallback when a key is absent. saveToFile and loadFromFile wrap these two methods
 * around a file stream. A second path is Java serialization, where writeObject and readObject
 * carry the transient Color fields by hand, in a fixed order both methods share. All three
 * constructors start from the same defaults through this(), so a null copy source still yields a
 * usable template.
 */
package com.zalronix.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.zalronix.chart.drawing.LineStyle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.paint.Color;

/**
 * Модель данных для шаблона графика.
 * <p>
 * Шаблон содержит в себе настройки внешнего вида графика, 
 * настройки индикации bid/ask линий, параметры отображения свечей.
 * 
 * Операции сохранения/загрузки работают с Properties напрямую через
 * {@link #toProperties()} и {@link #loadFromProperties(Properties)}.
 */
public class ChartTemplate implements Serializable {
    
    /**
     * Java serialization checks this value on read, and a stream written with a different value is
     * rejected with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    
    // Основная информация о шаблоне
    private String name;
    /**
     * The parameterless constructor keeps this initializer, so a new template is named "Default
     * Template" unless the named or copy constructor replaces it; loadFromProperties keeps the
     * current name when the key is absent.
     */
    private String templateName = "Default Template";
    /**
     * Independent of showGrid: setGridVisible does not touch showGrid, and toProperties writes
     * only showGrid, so this flag is carried only by the copy constructor and Java serialization.
     */
    private boolean gridVisible;
    /**
     * No constructor sets this and toProperties does not write it, so it starts at 0 and is 0 in
     * any template loaded from a file.
     */
    private int zoomLevel;
    
    // Цвета графика
    /**
     * Ниже перечислены существующие цвета графика:
     * <ul>
     *     <li>Цвет фона графика {@link #backgroundColor}</li>
     *     <li>Цвет переднего плана графика {@link #foregroundColor}</li>
     *     <li>Цвет сетки {@link #gridColor}</li>
     *     <li>Цвет тела бычьих свечей {@link #bullCandleColor}</li>
     *     <li>Цвет тела медвежьих свечей {@link #bearCandleColor}</li>
     *     <li>Цвет тела восходящих свечей {@link #upCandleColor}</li>
     *     <li>Цвет тела нисходящих свечей {@link #downCandleColor}</li>
     *     <li>Цвет тени свечей {@link #wickColor}</li>
     *     <li>Цвет бычьих BAR-а {@link #barUpColor}</li>
     *     <li>Цвет медвежьего BAR-а {@link #barDownColor}</li>
     *     <li>Цвет линейного графика {@link #lineGraphColor}</li>
     *     <li>Цвет объема {@link #volumesColor}</li>
     *     <li>Цвет бычьих объемов {@link #bullVolumesColor}</li>
     *     <li>Цвет медвежьих объемов {@link #bearVolumesColor}</li>
     *     <li>Цвет Ask-а {@link #askLineColor}</li>
     *     <li>Цвет Bid-а {@link #bidLineColor}</li>
     *     <li>Цвет фона бейджей {@link #badgeBackgroundColor}</li>
     *     <li>Цвет текста в бейджах {@link #badgeTextColor}</li>
     *     <li>Цвет текста {@link #textColor}</li>
     * </ul>
     */
    private transient Color backgroundColor;
    /**
     * Like the other transient colors, these are restored by position in readObject.
     * backgroundColor, foregroundColor and gridColor get no constructor default and start as null.
     */
    private transient Color foregroundColor;
    private transient Color gridColor;

    
    // Цвета свечей
    private transient Color bullCandleColor;
    private transient Color bearCandleColor;
    /**
     * upCandleColor and downCandleColor have no default, and the properties path neither writes
     * nor reads them, so only the copy constructor and Java serialization carry them.
     */
    private transient Color upCandleColor;
    private transient Color downCandleColor;
    /**
     * wickColor has no default either, so a new template saves it as "#000000" and loads it back
     * as black instead of null.
     */
    private transient Color wickColor;

    // Цвета BAR-ов
    private transient Color barUpColor;
    private transient Color barDownColor;
    
    // Цвет линейного графика
    private transient Color lineGraphColor;
    
    // Цвета объемов
    private transient Color volumesColor;
    private transient Color bullVolumesColor;
    private transient Color bearVolumesColor;
    
    // Цвета Ask/Bid линий
    private transient Color bidLineColor;
    private transient Color askLineColor;

    //Стиль/толщина линии  аск/бид
    private String bidLineStyle;
    /**
     * Stored as LineStyle constant names, not as the enum itself. The String setters accept any
     * text, and the AsEnum getters map an unknown or null name to DASHED.
     */
    private String askLineStyle;
    private double bidLineWidth;
    /**
     * No range is checked, so zero, a negative width or NaN parsed from "NaN" is stored as given.
     */
    private double askLineWidth;
    
    // Цвета для бейджей цен
    private transient Color badgeColor;
    private transient Color badgeBackgroundColor;
    private transient Color badgeTextColor;
    /**
     * badgeColor and textColor are not written by toProperties, so a template loaded from a file
     * has the constructor values for them.
     */
    private transient Color textColor;
    
    // Размеры и стили
    private int badgeFontSize;
    
    // Дополнительные параметры
    private boolean showGrid = true;
    /**
     * isVolumesVisible and setVolumesVisible read and write this same field, as isOhlcVisible and
     * setOhlcVisible do with showOhlc.
     */
    private boolean showVolumes = true;
    private boolean chartShiftEnabled = false;
    private boolean chartAutoscrollEnabled = false;
    private boolean showOhlc = true;
    private boolean showAskLine = true;
    private boolean showPeriodSeparators = false;
    private boolean showObjectDescriptions = true;
    
    // Тип графика и позиция
    private ChartType chartType;
    /**
     * Set to 100 by the constructor, and by loadFromProperties when the key is missing. No range
     * is checked, so zero or a negative count is stored as given.
     */
    private int visibleCandlesCount;
    /**
     * Not written by toProperties, so it is 0 in any template loaded from a file; only the copy
     * constructor and Java serialization carry it.
     */
    private int scrollOffset = 0;
    
    // Данные для сохранения/восстановления
    private List<Object> indicators;
    /**
     * The empty string means nothing saved: toProperties omits the key, and loadFromProperties
     * supplies "" when it is absent, so the value round-trips. The setter turns null into "",
     * which keeps the field non-null through setter calls.
     */
    private String indicatorsJson = ""; // JSON-строка с конфигурацией индикаторов для сохранения
    private String drawingToolsJson = ""; // JSON-строка с объектами рисования для сохранения
    
    // Период шаблона, сохраняется вместе с шаблоном
    private String timeframe = "";

    @FXML
    private transient ComboBox<String> bidLineStyleComboBox;
    
    
    /**
     * Конструктор шаблона по умолчанию.
     * Инициализирует значения по умолчанию.
     */
    public ChartTemplate() {
        // Инициализация списка индикаторов
        this.indicators = new ArrayList<>();

        // Задаем значения по умолчанию
        this.bullCandleColor  = Color.LIMEGREEN;
        this.bearCandleColor  = Color.RED;
        this.barUpColor       = Color.LIMEGREEN;
        this.barDownColor     = Color.RED;
        this.lineGraphColor   = Color.DODGERBLUE;
        this.volumesColor     = Color.ROYALBLUE;
        this.bullVolumesColor = Color.ROYALBLUE;
        this.bearVolumesColor = Color.DARKRED;

        this.bidLineColor     = Color.LIMEGREEN;
        this.askLineColor     = Color.RED;
        this.bidLineStyle     = LineStyle.DASHED.name();
        this.askLineStyle     = LineStyle.DASHED.name();
        // loadFromProperties uses DASHED, "1.3" and "1.0" as literal fallbacks rather than reading
        // these fields, so a change to one of these defaults must be made in both places.
        this.bidLineWidth     = 1.3;
        this.askLineWidth     = 1.0;

        // Color.web parses this hex form when the constructor runs. Because badgeColor is skipped
        // by the properties path, this value is what every file-loaded template has.
        this.badgeColor           = Color.web("#1991ff");
        this.badgeBackgroundColor = Color.rgb(70, 130, 180);
        this.badgeTextColor       = Color.WHITE;
        this.textColor            = Color.WHITE;
        this.badgeFontSize        = 13;

        // These repeat the field initializers, which run before this body, so the values are the
        // same either way. chartType gets no value here and stays null until it is set, copied or
        // loaded.
        this.showGrid                  = true;
        this.showVolumes               = true;
        this.chartShiftEnabled         = false;
        this.chartAutoscrollEnabled    = false;
        this.showOhlc                  = true;
        this.showAskLine               = true;
        this.showPeriodSeparators      = false;
        this.showObjectDescriptions    = true;
        this.visibleCandlesCount       = 100;
        this.scrollOffset              = 0;
    }
    
    /**
     * Конструктор с именем шаблона.
     * 
     * @param templateName название шаблона
     */
    public ChartTemplate(String templateName) {
        // this() must come first so all defaults are in place and only the name differs. A null
        // name is stored as is and later makes toProperties throw NullPointerException.
        this();
        this.templateName = templateName;
    }
    
    /**
     * Конструктор копирования.
     * Создает копию настроек другого шаблона.
     * 
     * @param other шаблон для копирования
     */
    public ChartTemplate(ChartTemplate other) {
        // Calling this() first means a null source yields a plain default template, and fields not
        // copied below, such as drawingObjects, start empty.
        this();
        if (other != null) {
            this.name = other.name;
            this.templateName = other.templateName;
            this.gridVisible = other.gridVisible;
            this.zoomLevel = other.zoomLevel;
            
            // Копирование цветов
            this.backgroundColor = other.backgroundColor;
            this.foregroundColor = other.foregroundColor;
            this.gridColor = other.gridColor;
            this.bullCandleColor = other.bullCandleColor;
            this.bearCandleColor = other.bearCandleColor;
            this.upCandleColor = other.upCandleColor;
            this.downCandleColor = other.downCandleColor;
            this.wickColor = other.wickColor;
            this.barUpColor = other.barUpColor;
            this.barDownColor = other.barDownColor;
            this.lineGraphColor = other.lineGraphColor;
            this.volumesColor = other.volumesColor;
            this.bullVolumesColor = other.bullVolumesColor;
            this.bearVolumesColor = other.bearVolumesColor;
            this.bidLineColor = other.bidLineColor;
            this.askLineColor = other.askLineColor;
            this.bidLineStyle = other.bidLineStyle;
            this.askLineStyle = other.askLineStyle;
            this.bidLineWidth = other.bidLineWidth;
            this.askLineWidth = other.askLineWidth;

            this.badgeColor = other.badgeColor;
            this.badgeBackgroundColor = other.badgeBackgroundColor;
            this.badgeTextColor = other.badgeTextColor;
            this.textColor = other.textColor;
            
            // Копирование видимых настроек
            this.badgeFontSize = other.badgeFontSize;
            this.showGrid = other.showGrid;
            
            // Копирование дополнительных параметров
            this.showVolumes = other.showVolumes;
            this.chartShiftEnabled = other.chartShiftEnabled;
            this.chartAutoscrollEnabled = other.chartAutoscrollEnabled;
            this.showOhlc = other.showOhlc;
            this.showAskLine = other.showAskLine;
            this.showPeriodSeparators = other.showPeriodSeparators;
            this.showObjectDescriptions = other.showObjectDescriptions;
            // A null source type becomes CANDLE here, while the parameterless constructor leaves
            // chartType null.
            this.chartType = other.chartType != null ? other.chartType : ChartType.CANDLE;
            this.visibleCandlesCount = other.visibleCandlesCount;
            this.scrollOffset = other.scrollOffset;
            
            // Копирование списков
            if (other.indicators != null) {
                // new ArrayList copies the list but not its elements, so both templates share the
                // same indicator objects. A null source list leaves the empty list created by
                // this().
                this.indicators = new ArrayList<>(other.indicators);
            }
            // These are Strings and cannot be changed in place, so sharing the references is
            // enough for a copy.
            this.indicatorsJson = other.indicatorsJson;
            this.drawingToolsJson = other.drawingToolsJson;
            this.timeframe = other.timeframe;
        }
    }
    
    /**
     * Получить стиль линии BID как enum.
     * 
     * @return стиль линии
     */
    public LineStyle getBidLineStyleAsEnum() {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null. Both are caught, so an unknown name such as "abc" gives
        // DASHED.
        try {
            return LineStyle.valueOf(bidLineStyle);
        } catch (Exception e) {
            return LineStyle.DASHED;
        }
    }
    
    /**
     * Установить стиль линии BID.
     * 
     * @param style стиль линии
     */
    public void setBidLineStyle(LineStyle style) {
        // style must not be null, since style.name() would throw NullPointerException. The String
        // overload stores arbitrary text instead.
        this.bidLineStyle = style.name();
    }
    
    /**
     * Получить стиль линии ASK как enum.
     * 
     * @return стиль линии
     */
    public LineStyle getAskLineStyleAsEnum() {
        // Same fallback as the bid getter: an unknown or null askLineStyle becomes DASHED.
        try {
            return LineStyle.valueOf(askLineStyle);
        } catch (Exception e) {
            return LineStyle.DASHED;
        }
    }
    
    /**
     * Установить стиль линии ASK.
     * 
     * @param style стиль линии
     */
    public void setAskLineStyle(LineStyle style) {
        this.askLineStyle = style.name();
    }

    /**
     * Builds a fresh map of text values that loadFromProperties reads back by the same keys. Not
     * every field is written: name, gridVisible, zoomLevel, scrollOffset, upCandleColor,
     * downCandleColor, badgeColor, textColor, indicators and drawingObjects are left out, so they
     * do not survive a save and load.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        
        // Properties rejects null values, so a null template name or line style makes this method
        // throw NullPointerException.
        props.setProperty("templateName", getTemplateName());
        // colorToString writes a null color as "#000000", so a null background becomes black after
        // a load.
        props.setProperty("backgroundColor", colorToString(getBackgroundColor()));
        props.setProperty("foregroundColor", colorToString(getForegroundColor()));
        props.setProperty("gridColor", colorToString(getGridColor()));

        props.setProperty("bullCandleColor", colorToString(getBullCandleColor()));
        props.setProperty("bearCandleColor", colorToString(getBearCandleColor()));
        props.setProperty("wickColor", colorToString(getWickColor()));

        props.setProperty("barUpColor", colorToString(getBarUpColor()));
        props.setProperty("barDownColor", colorToString(getBarDownColor()));
        
        props.setProperty("lineGraphColor", colorToString(getLineGraphColor()));

        props.setProperty("volumesColor", colorToString(getVolumesColor()));
        props.setProperty("bullVolumesColor", colorToString(getBullVolumesColor()));
        props.setProperty("bearVolumesColor", colorToString(getBearVolumesColor()));

        props.setProperty("askLineColor", colorToString(getAskLineColor()));
        props.setProperty("bidLineColor", colorToString(getBidLineColor()));

        props.setProperty("bidLineStyle", bidLineStyle);
        // String.valueOf on a double gives text such as "1.3", which Double.parseDouble reads back
        // to the same value.
        props.setProperty("bidLineWidth", String.valueOf(getBidLineWidth()));
        props.setProperty("askLineStyle", getAskLineStyle());
        props.setProperty("askLineWidth", String.valueOf(getAskLineWidth()));

        props.setProperty("badgeBackgroundColor", colorToString(getBadgeBackgroundColor()));
        props.setProperty("badgeTextColor", colorToString(getBadgeTextColor()));

        props.setProperty("badgeFontSize",  String.valueOf(getBadgeFontSize()));

        props.setProperty("showGrid",       String.valueOf(showGrid));
        props.setProperty("showVolumes",    String.valueOf(showVolumes));
        props.setProperty("chartShiftEnabled",       String.valueOf(chartShiftEnabled));
        props.setProperty("chartAutoscrollEnabled",       String.valueOf(chartAutoscrollEnabled));
        props.setProperty("showOhlc",                String.valueOf(showOhlc));
        props.setProperty("showAskLine",             String.valueOf(showAskLine));
        props.setProperty("showPeriodSeparators",    String.valueOf(showPeriodSeparators));
        props.setProperty("showObjectDescriptions",  String.valueOf(showObjectDescriptions));
        // A null chartType is written as "CANDLE", the same default loadFromProperties uses.
        props.setProperty("chartType",        chartType  != null ? chartType.name() : "CANDLE");
        props.setProperty("visibleCandlesCount",   String.valueOf(visibleCandlesCount));
        
        // Сохраняем JSON с индикаторами
        if (indicatorsJson != null && !indicatorsJson.isEmpty()) {
            props.setProperty("indicatorsJson", indicatorsJson);
        }
        
        // Сохраняем JSON с объектами рисования
        if (drawingToolsJson != null && !drawingToolsJson.isEmpty()) {
            props.setProperty("drawingToolsJson", drawingToolsJson);
        }
        
        // Сохраняем период шаблона
        if (timeframe != null && !timeframe.isEmpty()) {
            props.setProperty("timeframe", timeframe);
        }
        
        return props;
    }
    
    /**
     * Загрузить шаблон из Properties.
     * 
     * @param props свойства для загрузки
     */
    public void loadFromProperties(Properties props) {
        // A null map leaves every field unchanged. Otherwise each key is read with a fallback and
        // applied through the setters, in order. A parse error part way, such as badgeFontSize
        // "13.5", throws NumberFormatException after the earlier fields have already changed.
        if (props == null) {
            return;
        }
        
        // For a missing key, the name and the colors fall back to the current value. Line styles,
        // widths, font size, flags, chart type, candle count, JSON and timeframe fall back to
        // fixed defaults. Loading a partial map into a customized template therefore keeps its
        // colors but resets those other settings.
        setTemplateName(props.getProperty("templateName", getTemplateName()));
        // An absent color key is replaced by the current color passed through colorToString and
        // stringToColor. The current color therefore comes back without its opacity, and a null
        // color comes back as black: with no backgroundColor key on a new template, null gives
        // "#000000", which gives Color.BLACK.
        setBackgroundColor(stringToColor(props.getProperty("backgroundColor",
                colorToString(getBackgroundColor()))));
        setForegroundColor(stringToColor(props.getProperty("foregroundColor",
                colorToString(getForegroundColor()))));
        setGridColor(stringToColor(props.getProperty("gridColor",
                colorToString(getGridColor()))));
        
        setBullCandleColor(stringToColor(props.getProperty("bullCandleColor",
                colorToString(getBullCandleColor()))));
        setBearCandleColor(stringToColor(props.getProperty("bearCandleColor",
                colorToString(getBearCandleColor()))));
        setWickColor(stringToColor(props.getProperty("wickColor",
                colorToString(getWickColor()))));
        
        setBarUpColor(stringToColor(props.getProperty("barUpColor",
                colorToString(getBarUpColor()))));
        setBarDownColor(stringToColor(props.getProperty("barDownColor",
                colorToString(getBarDownColor()))));
        
        setLineGraphColor(stringToColor(props.getProperty("lineGraphColor",
                colorToString(getLineGraphColor()))));
        
        setVolumesColor(stringToColor(props.getProperty("volumesColor",
                colorToString(getVolumesColor()))));
        setBullVolumesColor(stringToColor(props.getProperty("bullVolumesColor",
                colorToString(getBullVolumesColor()))));
        setBearVolumesColor(stringToColor(props.getProperty("bearVolumesColor",
                colorToString(getBearVolumesColor()))));
        
        setAskLineColor(stringToColor(props.getProperty("askLineColor",
                colorToString(getAskLineColor()))));
        setBidLineColor(stringToColor(props.getProperty("bidLineColor",
                colorToString(getBidLineColor()))));
        
        setBadgeBackgroundColor(stringToColor(props.getProperty("badgeBackgroundColor",
                colorToString(getBadgeBackgroundColor()))));
        setBadgeTextColor(stringToColor(props.getProperty("badgeTextColor",
                colorToString(getBadgeTextColor()))));

        // Because getProperty returns a String, the String overload of setBidLineStyle is chosen
        // and the stored text is kept as is. An unknown name turns into DASHED only later, in
        // getBidLineStyleAsEnum.
        setBidLineStyle(props.getProperty("bidLineStyle", LineStyle.DASHED.name()));
        // Double.parseDouble trims surrounding whitespace, so " 1.5 " is accepted, but text such
        // as "thin" throws NumberFormatException.
        setBidLineWidth(Double.parseDouble(props.getProperty("bidLineWidth",    "1.3")));
        setAskLineStyle(props.getProperty("askLineStyle", LineStyle.DASHED.name()));
        setAskLineWidth(Double.parseDouble(props.getProperty("askLineWidth",    "1.0")));
        // Integer.parseInt does not trim, so " 13" or "13.0" throws NumberFormatException.
        setBadgeFontSize(Integer.parseInt(props.getProperty("badgeFontSize",    "13")));

        // Boolean.parseBoolean returns true only for "true" in any letter case; "yes", "1" or an
        // empty value all give false.
        setShowGrid(Boolean.parseBoolean(props.getProperty("showGrid",                  "true")));
        setShowVolumes(Boolean.parseBoolean(props.getProperty("showVolumes",            "true")));
        setChartShiftEnabled(Boolean.parseBoolean(props.getProperty("chartShiftEnabled","false")));
        setChartAutoscrollEnabled(Boolean.parseBoolean(props.getProperty("chartAutoscrollEnabled","false")));
        setShowOhlc(Boolean.parseBoolean(props.getProperty("showOhlc",                  "true")));
        setShowAskLine(Boolean.parseBoolean(props.getProperty("showAskLine",            "true")));
        setShowPeriodSeparators(Boolean.parseBoolean(props.getProperty("showPeriodSeparators","false")));
        setShowObjectDescriptions(Boolean.parseBoolean(props.getProperty("showObjectDescriptions","true")));
        // An unknown type name makes valueOf throw IllegalArgumentException. It is caught, so the
        // chart falls back to CANDLE instead of failing the whole load.
        String chartTypeName = props.getProperty("chartType", ChartType.CANDLE.name());
        try {
            setChartType(ChartType.valueOf(chartTypeName));
        } catch (Exception e) {
            setChartType(ChartType.CANDLE);
        }
        // Загрузка visibleCandlesCount
        int visibleCandles = Integer.parseInt( props.getProperty("visibleCandlesCount","100"));
        // The parsed count is stored without a range check, so "0" gives 0 visible candles.
        setVisibleCandlesCount(visibleCandles);
        
        // Загрузка JSON с индикаторами
        setIndicatorsJson(props.getProperty("indicatorsJson", ""));
        
        // Загрузка JSON с объектами рисования
        setDrawingToolsJson(props.getProperty("drawingToolsJson", ""));
        
        // Загрузка периода шаблона
        setTimeframe(props.getProperty("timeframe", ""));
    }
    
    /**
     * Конвертировать Color в строку формата JavaFX CSS.
     * 
     * @param color цвет для конвертации
     * @return строка в формате #RRGGBB
     */
    private String colorToString(Color color) {
        // Each channel in 0.0..1.0 is scaled by 255 and truncated toward zero, and opacity is
        // dropped. Color.WHITE gives 1.0 * 255 = 255 = ff per channel, so "#ffffff". A null color
        // gives "#000000", which stringToColor reads back as black rather than null.
        return color != null 
            ? String.format("#%02x%02x%02x", (int)(color.getRed() * 255), (int)(color.getGreen() * 255), (int)(color.getBlue() * 255))
            : "#000000";
    }
    
    /**
     * Конвертировать строку в Color (формат #RRGGBB).
     * 
     * @param colorString строка цвета
     * @return цвет
     */
    private Color stringToColor(String colorString) {
        try {
            // Color.web accepts the #rrggbb form written by colorToString as well as other CSS
            // forms such as named colors. Any exception from malformed or null input is caught, so
            // a bad value in a file becomes Color.BLACK instead of stopping the load.
            return Color.web(colorString);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
    
    // ============== Геттеры и сеттеры ==============
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Получить название шаблона.
     * 
     * @return название шаблона
     */
    public String getTemplateName() {
        return templateName;
    }
    
    /**
     * Установить название шаблона.
     * 
     * @param templateName новое название
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
    
    /**
     * Проверить, видна ли сетка.
     * 
     * @return true если сетка видна
     */
    public boolean isGridVisible() {
        return gridVisible;
    }
    
    /**
     * Установить видимость сетки.
     * 
     * @param gridVisible видимость сетки
     */
    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }
    
    /**
     * Получить уровень масштабирования.
     * 
     * @return уровень масштабирования
     */
    public int getZoomLevel() {
        return zoomLevel;
    }
    
    /**
     * Установить уровень масштабирования.
     * 
     * @param zoomLevel уровень масштабирования
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
    
    // ============== Геттеры и сеттеры для цветов ==============
    
    public Color getBackgroundColor() {
        return backgroundColor;
    }
    
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    public Color getForegroundColor() {
        return foregroundColor;
    }
    
    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }
    
    public Color getGridColor() {
        return gridColor;
    }
    
    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }
    
    public Color getBullCandleColor() {
        return bullCandleColor;
    }
    
    public void setBullCandleColor(Color bullCandleColor) {
        this.bullCandleColor = bullCandleColor;
    }
    
    public Color getBearCandleColor() {
        return bearCandleColor;
    }
    
    public void setBearCandleColor(Color bearCandleColor) {
        this.bearCandleColor = bearCandleColor;
    }
    
    public Color getUpCandleColor() {
        return upCandleColor;
    }
    
    public void setUpCandleColor(Color upCandleColor) {
        this.upCandleColor = upCandleColor;
    }
    
    public Color getDownCandleColor() {
        return downCandleColor;
    }
    
    public void setDownCandleColor(Color downCandleColor) {
        this.downCandleColor = downCandleColor;
    }
    
    public Color getWickColor() {
        return wickColor;
    }
    
    public void setWickColor(Color wickColor) {
        this.wickColor = wickColor;
    }
    
    public Color getBarUpColor() {
        return barUpColor;
    }
    
    public void setBarUpColor(Color barUpColor) {
        this.barUpColor = barUpColor;
    }
    
    public Color getBarDownColor() {
        return barDownColor;
    }
    
    public void setBarDownColor(Color barDownColor) {
        this.barDownColor = barDownColor;
    }
    
    public Color getLineGraphColor() {
        return lineGraphColor;
    }
    
    public void setLineGraphColor(Color lineGraphColor) {
        this.lineGraphColor = lineGraphColor;
    }
    
    public Color getVolumesColor() {
        return volumesColor;
    }
    
    public void setVolumesColor(Color volumesColor) {
        this.volumesColor = volumesColor;
    }
    
    public Color getBullVolumesColor() {
        return bullVolumesColor;
    }
    
    public void setBullVolumesColor(Color bullVolumesColor) {
        this.bullVolumesColor = bullVolumesColor;
    }
    
    public Color getBearVolumesColor() {
        return bearVolumesColor;
    }
    
    public void setBearVolumesColor(Color bearVolumesColor) {
        this.bearVolumesColor = bearVolumesColor;
    }
    
    public Color getBidLineColor() {
        return bidLineColor;
    }
    
    public void setBidLineColor(Color bidLineColor) {
        this.bidLineColor = bidLineColor;
    }
    
    public Color getAskLineColor() {
        return askLineColor;
    }
    
    public void setAskLineColor(Color askLineColor) {
        this.askLineColor = askLineColor;
    }
    //Стиль/толщина линии  аск/бид
    public String getBidLineStyle() {
        return bidLineStyle;
    }
    public void setBidLineStyle(String bidLineStyle) {
        this.bidLineStyle = bidLineStyle;
    }
    public String getAskLineStyle() {
        return askLineStyle;
    }
    public void setAskLineStyle(String askLineStyle) {
        this.askLineStyle = askLineStyle;
    }
    public double getBidLineWidth() {
        return bidLineWidth;
    }
    public void setBidLineWidth(double bidLineWidth) {
        this.bidLineWidth = bidLineWidth;
    }
    public double getAskLineWidth() {
        return askLineWidth;
    }
    public void setAskLineWidth(double askLineWidth) {
        this.askLineWidth = askLineWidth;
    }

    public Color getBadgeColor() {
        return badgeColor;
    }
    
    public void setBadgeColor(Color badgeColor) {
        this.badgeColor = badgeColor;
    }
    
    public Color getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }
    
    public void setBadgeBackgroundColor(Color badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
    }
    
    public Color getBadgeTextColor() {
        return badgeTextColor;
    }
    
    public void setBadgeTextColor(Color badgeTextColor) {
        this.badgeTextColor = badgeTextColor;
    }
    
    public Color getTextColor() {
        return textColor;
    }
    
    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }
    
    // ============== Геттеры и сеттеры для видимых полей ==============
    
    public int getBadgeFontSize() {
        return badgeFontSize;
    }
    
    public void setBadgeFontSize(int badgeFontSize) {
        this.badgeFontSize = badgeFontSize;
    }
    
    // ============== Геттеры и сеттеры для дополнительных параметров ==============
    
    public boolean isShowGrid() {
        return showGrid;
    }
    
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }
    
    public boolean isShowVolumes() {
        return showVolumes;
    }
    
    public void setShowVolumes(boolean showVolumes) {
        this.showVolumes = showVolumes;
    }
    
    public boolean isChartShiftEnabled() {
        return chartShiftEnabled;
    }
    
    public void setChartShiftEnabled(boolean chartShiftEnabled) {
        this.chartShiftEnabled = chartShiftEnabled;
    }
    
    public boolean isChartAutoscrollEnabled() {
        return chartAutoscrollEnabled;
    }
    
    public void setChartAutoscrollEnabled(boolean chartAutoscrollEnabled) {
        this.chartAutoscrollEnabled = chartAutoscrollEnabled;
    }
    
    public boolean isShowOhlc() {
        return showOhlc;
    }
    
    public void setShowOhlc(boolean showOhlc) {
        this.showOhlc = showOhlc;
    }
    
    public boolean isShowAskLine() {
        return showAskLine;
    }
    
    public void setShowAskLine(boolean showAskLine) {
        this.showAskLine = showAskLine;
    }
    
    public boolean isShowPeriodSeparators() {
        return showPeriodSeparators;
    }
    
    public void setShowPeriodSeparators(boolean showPeriodSeparators) {
        this.showPeriodSeparators = showPeriodSeparators;
    }
    
    public boolean isShowObjectDescriptions() {
        return showObjectDescriptions;
    }
    
    public void setShowObjectDescriptions(boolean showObjectDescriptions) {
        this.showObjectDescriptions = showObjectDescriptions;
    }
    
    public ChartType getChartType() {
        return chartType;
    }
    
    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }
    
    public int getVisibleCandlesCount() {
        return visibleCandlesCount;
    }
    
    public void setVisibleCandlesCount(int visibleCandlesCount) {
        this.visibleCandlesCount = visibleCandlesCount;
    }
    
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }
    
    /**
     * Returns the list itself, not a copy, so changes made through it change this template. It can
     * be null after setIndicators(null), and addIndicator recreates it.
     */
    public List<Object> getIndicators() {
        return indicators;
    }
    
    public void setIndicators(List<Object> indicators) {
        this.indicators = indicators;
    }
    
    /**
     * Получить JSON-строку с конфигурацией индикаторов.
     * 
     * @return JSON-строка индикаторов, никогда не null
     */
    public String getIndicatorsJson() {
        return indicatorsJson;
    }
    
    /**
     * Установить JSON-строку с конфигурацией индикаторов.
     * 
     * @param indicatorsJson JSON-строка индикаторов
     */
    public void setIndicatorsJson(String indicatorsJson) {
        // A null argument is stored as "", the value toProperties treats as nothing to save.
        this.indicatorsJson = (indicatorsJson != null) ? indicatorsJson : "";
    }
    
    /**
     * Получить JSON-строку с объектами рисования.
     * 
     * @return JSON-строка объектов рисования, никогда не null
     */
    public String getDrawingToolsJson() {
        return drawingToolsJson;
    }
    
    /**
     * Установить JSON-строку с объектами рисования.
     * 
     * @param drawingToolsJson JSON-строка объектов рисования
     */
    public void setDrawingToolsJson(String drawingToolsJson) {
        this.drawingToolsJson = (drawingToolsJson != null) ? drawingToolsJson : "";
    }
    
    /**
     * Получить период шаблона.
     * 
     * @return период шаблона, никогда не null (пустая строка если не сохранён)
     */
    public String getTimeframe() {
        return timeframe;
    }

    /**
     * Установить период шаблона.
     * 
     * @param timeframe период шаблона
     */
    public void setTimeframe(String timeframe) {
        this.timeframe = (timeframe != null) ? timeframe : "";
    }

    // Объекты рисования
    private List<Object> drawingObjects = new ArrayList<>();
    
    /**
     * drawingObjects has no properties key and is not copied by the copy constructor, so only Java
     * serialization carries it. Default serialization of the list needs every element to be
     * Serializable, and the same holds for indicators.
     */
    public List<Object> getDrawingObjects() {
        return drawingObjects;
    }
    
    public void setDrawingObjects(List<Object> drawingObjects) {
        this.drawingObjects = drawingObjects;
    }
    
    /**
     * Добавить индикатор в шаблон.
     * 
     * @param indicator индикатор для добавления
     */
    public void addIndicator(Object indicator) {
        // Guards against a null list left by setIndicators(null). Null or duplicate indicators are
        // added without checks.
        if (indicators == null) {
            indicators = new ArrayList<>();
        }
        indicators.add(indicator);
    }
    
    /**
     * Добавить объект рисования в шаблон.
     * 
     * @param drawingObject объект рисования для добавления
     */
    public void addDrawingObject(Object drawingObject) {
        // Same null-list guard as addIndicator, here for setDrawingObjects(null).
        if (drawingObjects == null) {
            drawingObjects = new ArrayList<>();
        }
        drawingObjects.add(drawingObject);
    }
    
    // ============== Дополнительные методы для совместимости ==============
    
    /**
     * Проверить видимость объема.
     * 
     * @return true если объемы видны
     */
    public boolean isVolumesVisible() {
        // Alias of isShowVolumes. Both read showVolumes, so a change through either pair of
        // accessors shows in the other.
        return showVolumes;
    }
    
    /**
     * Установить видимость объема.
     * 
     * @param volumesVisible видимость объемов
     */
    public void setVolumesVisible(boolean volumesVisible) {
        this.showVolumes = volumesVisible;
    }
    
    /**
     * Проверить видимость OHLC.
     * 
     * @return true если OHLC видна
     */
    public boolean isOhlcVisible() {
        return showOhlc;
    }
    
    /**
     * Установить видимость OHLC.
     * 
     * @param ohlcVisible видимость OHLC
     */
    public void setOhlcVisible(boolean ohlcVisible) {
        this.showOhlc = ohlcVisible;
    }
    
    /**
     * Получить цвет бычьих свечей (алиас для bullCandleColor).
     * 
     * @return цвет бычьих свечей
     */
    public Color getBullishColor() {
        // Shares bullCandleColor with getBullCandleColor, so this is the color that toProperties
        // writes under the bullCandleColor key.
        return bullCandleColor;
    }
    
    /**
     * Установить цвет бычьих свечей (алиас для bullCandleColor).
     * 
     * @param bullishColor цвет бычьих свечей
     */
    public void setBullishColor(Color bullishColor) {
        this.bullCandleColor = bullishColor;
    }
    
    /**
     * Получить цвет медвежьих свечей (алиас для bearCandleColor).
     * 
     * @return цвет медвежьих свечей
     */
    public Color getBearishColor() {
        return bearCandleColor;
    }
    
    /**
     * Установить цвет медвежьих свечей (алиас для bearCandleColor).
     * 
     * @param bearishColor цвет медвежьих свечей
     */
    public void setBearishColor(Color bearishColor) {
        this.bearCandleColor = bearishColor;
    }
    
    /**
     * Сохранить шаблон в файл.
     * 
     * @param file файл для сохранения
     */
    public void saveToFile(File file) {
        try {
            Properties props = toProperties();
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                props.store(fos, "Chart Template");
            }
        } catch (java.io.IOException e) {
            // sneakyThrow rethrows the same IOException unchanged, even though this method
            // declares no checked exception. A caller that wants to handle it must catch
            // Exception, because a catch of IOException alone would not compile around this call.
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Загрузить шаблон из файла.
     * 
     * @param file файл для загрузки
     * @return загруженный шаблон
     */
    public static ChartTemplate loadFromFile(File file) {
        // Builds a new template from the constructor defaults before loading, so keys missing from
        // the file take those defaults. Colors absent from the file become the default colors, or
        // black where the default is null.
        try {
            Properties props = new Properties();
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                props.load(fis);
            }
            ChartTemplate template = new ChartTemplate();
            template.loadFromProperties(props);
            return template;
        } catch (java.io.IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Цвета JavaFX не сериализуемы, поэтому записываются как компоненты RGBA
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        // defaultWriteObject writes the non-transient fields first. Then each color follows as a
        // presence flag and, if it is set, four doubles for red, green, blue and opacity.
        out.defaultWriteObject();
        // The order of this array is the stream format: readObject assigns c[0] to backgroundColor
        // through c[19] to textColor. Adding, removing or reordering a color means changing both
        // methods together, and it makes earlier streams read into the wrong fields.
        for (Color c : new Color[] { backgroundColor, foregroundColor, gridColor, bullCandleColor,
                bearCandleColor, upCandleColor, downCandleColor, wickColor, barUpColor, barDownColor,
                lineGraphColor, volumesColor, bullVolumesColor, bearVolumesColor, bidLineColor,
                askLineColor, badgeColor, badgeBackgroundColor, badgeTextColor, textColor }) {
            // Writing the flag first keeps a null color, such as the default backgroundColor,
            // distinct from black when it is read back.
            out.writeBoolean(c != null);
            if (c != null) {
                out.writeDouble(c.getRed());
                out.writeDouble(c.getGreen());
                out.writeDouble(c.getBlue());
                out.writeDouble(c.getOpacity());
            }
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The length must equal the 20 colors writeObject writes; reading fewer or more would
        // misalign everything after them in the stream.
        Color[] c = new Color[20];
        for (int i = 0; i < c.length; i++) {
            // Java evaluates constructor arguments left to right, so the four readDouble calls
            // take red, green, blue and opacity in the order writeObject wrote them. Unlike the
            // properties path, opacity survives here.
            c[i] = in.readBoolean()
                ? new Color(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble())
                : null;
        }
        // Fields are assigned only after all 20 entries are read, so a stream that ends early
        // throws before any color field is set.
        backgroundColor = c[0];
        foregroundColor = c[1];
        gridColor = c[2];
        bullCandleColor = c[3];
        bearCandleColor = c[4];
        upCandleColor = c[5];
        downCandleColor = c[6];
        wickColor = c[7];
        barUpColor = c[8];
        barDownColor = c[9];
        lineGraphColor = c[10];
        volumesColor = c[11];
        bullVolumesColor = c[12];
        bearVolumesColor = c[13];
        bidLineColor = c[14];
        askLineColor = c[15];
        badgeColor = c[16];
        badgeBackgroundColor = c[17];
        badgeTextColor = c[18];
        textColor = c[19];
    }

    // Пробрасывает проверяемое исключение без обёртки и без объявления в throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so the original Throwable is thrown as
        // is. At the call sites T is inferred as RuntimeException, which lets a checked exception
        // pass without a throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), so the compiler sees that branch end.
        throw (T) thrown;
    }

}
