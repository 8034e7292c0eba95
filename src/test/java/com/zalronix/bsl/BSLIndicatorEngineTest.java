/*
 * Writes BSL indicator sources into the Indicators folder of a temporary home and attaches them
 * through the BSLIndicatorEngine singleton by file name, symbol and timeframe. It runs
 * calculateIndicators on hourly candles and checks the resulting buffers, draw width, colour and
 * chart objects. The second test first gets the editor's New Indicator template text from a real
 * editor window on the JavaFX thread, reusing helpers from BSLEditorWindowTest.
 */
package com.zalronix.bsl;

import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.platform.PlatformPaths;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A BSL indicator saved in the Indicators folder is attached and computes its buffer on given candles. */
class BSLIndicatorEngineTest {

    /**
     * Mid[i] is the midpoint of high and low plus Offset. OnInit sets line width 2 and creates an
     * HLINE, and OnCalculate moves that line to close[0].
     */
    private static final String INDICATOR =
        "#property indicator_chart_window\n" +
        "#property indicator_buffers 1\n" +
        "#property indicator_color1 clrBlue\n" +
        "input int Offset = 0;\n" +
        "double Mid[];\n" +
        "int OnInit() {\n" +
        "    SetIndexBuffer(0, Mid, INDICATOR_DATA);\n" +
        "    SetIndexStyle(0, DRAW_LINE, STYLE_SOLID, 2);\n" +
        "    ObjectCreate(\"last\", OBJ_HLINE, 0, 0, 0);\n" +
        "    return 0;\n" +
        "}\n" +
        "int OnCalculate(const int rates_total, const int prev_calculated, const datetime &time[],\n" +
        "                const double &open[], const double &high[], const double &low[], const double &close[],\n" +
        "                const long &tick_volume[], const long &volume[], const int &spread[]) {\n" +
        "    for (int i = 0; i < rates_total; i++) Mid[i] = (high[i] + low[i]) / 2.0 + Offset;\n" +
        "    ObjectSet(\"last\", OBJPROP_PRICE1, close[0]);\n" +
        "    return rates_total;\n" +
        "}\n";

    private static String savedHome;
    private static File file;

    @BeforeAll
    static void writeIndicator() throws Exception {
        savedHome = System.getProperty("user.home");
        // Must run before getIndicatorsDir, so the indicator file is written under the temp home.
        System.setProperty("user.home", Files.createTempDirectory("bslhome").toString());
        file = new File(PlatformPaths.getIndicatorsDir(), "MidTest.bsl");
        Files.writeString(file.toPath(), INDICATOR);
    }

    @AfterAll
    static void restore() {
        file.delete();
        System.setProperty("user.home", savedHome);
    }

    @Test
    void indicatorComputesItsBufferOnCandles() {
        List<OhlcData> candles = new ArrayList<>();
        for (int k = 0; k < 5; k++) {
            // Bar k has open 1+k, high 2+k, low 0.5+k and close 1.5+k, so the last close is 5.5.
            candles.add(new OhlcData(LocalDateTime.of(2024, 1, 1, k, 0), 1.0 + k, 2.0 + k, 0.5 + k, 1.5 + k, 100));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // Overrides the source's Offset = 0 default; the key must match the name of the input
        // declared in the source.
        params.put("Offset", 10);

        BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
        // attachIndicator returns null when MidTest.bsl is not found in the Indicators folder.
        BSLIndicatorEngine.IndicatorInstance inst = engine.attachIndicator("MidTest", "EURUSD", 60, params);
        assertNotNull(inst, "indicator file not found in the Indicators folder");
        // The buffers and chart objects checked below are only filled after this call runs
        // OnCalculate on the candles.
        engine.calculateIndicators("EURUSD", 60, candles, 5.5, 5.6);

        assertEquals(1, inst.buffers.size());
        BSLIndicatorEngine.BufferResult buffer = inst.buffers.get(0);
        assertEquals(5, buffer.values.length);
        // For k = 0 the value is (2.0 + 0.5) / 2 + 10 = 11.25, and each later bar adds 1.
        for (int k = 0; k < 5; k++) {
            // Buffer slots run oldest first, like the candles.
            assertEquals((2.0 + k + 0.5 + k) / 2.0 + 10, buffer.values[k], 1e-9, "bar " + k);
        }
        // Width 2 comes from SetIndexStyle, and 0x0000FF is expected from indicator_color1
        // clrBlue.
        assertEquals(2, buffer.width);
        assertEquals(0x0000FF, buffer.colorRaw);

        assertEquals(1, inst.chartObjects.size());
        assertEquals("HLINE", inst.chartObjects.get(0).type);
        // 5.5 is both the last candle's close and the first price passed to calculateIndicators.
        assertEquals(5.5, inst.chartObjects.get(0).price1, 1e-9);
    }

    @Test
    void editorIndicatorTemplateDrawsTheClosePrices() throws Exception {
        // Starting the toolkit here lets this test run on its own; the exception only means
        // another test class already started it.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
        // The template text is read from a new editor tab, and the window is closed on the same
        // thread before the text is returned.
        String template = BSLEditorWindowTest.fx(() -> {
            BSLEditorWindow w = BSLEditorWindow.open();
            BSLEditorWindowTest.menu(w, "New Indicator");
            String text = BSLEditorWindowTest.currentEditor(w).getContent();
            w.close();
            return text;
        });
        File tpl = new File(PlatformPaths.getIndicatorsDir(), "TemplateClose.bsl");
        Files.writeString(tpl.toPath(), template);
        List<OhlcData> candles = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            candles.add(new OhlcData(LocalDateTime.of(2024, 1, 1, k, 0), 1.0 + k, 2.0 + k, 0.5 + k, 1.5 + k, 100));
        }
        BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
        // Attached with an empty parameter map, so no input is overridden.
        BSLIndicatorEngine.IndicatorInstance inst = engine.attachIndicator("TemplateClose", "GBPJPY", 60, new LinkedHashMap<>());
        assertNotNull(inst, "indicator file not found in the Indicators folder");
        try {
            engine.calculateIndicators("GBPJPY", 60, candles, 4.5, 4.6);
            double[] values = inst.buffers.get(0).values;
            // Closes are 1.5, 2.5, 3.5 and 4.5 for bars 0 to 3, oldest first, and each buffer slot
            // must match its bar's close.
            for (int k = 0; k < 4; k++) {
                assertEquals(1.5 + k, values[k], 1e-9, "Buffer1[i] = close[i], bar " + k);
            }
        } finally {
            // Detached by chart key and id, and the template file deleted, even when an assertion
            // fails, so nothing stays attached to GBPJPY.
            engine.detachIndicator(inst.chartKey, inst.indicatorId);
            tpl.delete();
        }
    }
}
