package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.model.ExposureEntry;
import com.zalronix.model.JournalEvent;
import com.zalronix.model.Trade;
import com.zalronix.service.JournalService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BottomTabsAreaControllerTest {

    @TempDir Path dir;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    private static BottomTabsAreaController loadTabs() throws Exception {
        return FxTestSupport.show("BottomTabsArea.fxml").getController();
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void tradesAndPendingOrdersShowInTradeTabAndPositionsInExposure() throws Exception {
        BottomTabsAreaController tabs = loadTabs();
        FxTestSupport.runFx(() -> {
            tabs.addTradeDirectly("1001", "2026.12.18 10:00", "BUY", 1.0, "EURUSD", 1.1, 0.0, 0.0, 0.0, 0.0, 0.0);
            tabs.addTradeDirectly("1002", "2026.12.18 10:05", "sell", 0.4, "EURUSD", 1.1, 0.0, 0.0, 0.0, 0.0, 0.0);
            tabs.addPendingOrder("SELL_LIMIT", "GBPUSD", 1.3, 0.2);
        });

        List<Trade> open = tabs.getOpenTradesList();
        assertEquals(3, open.size());
        Trade pending = open.get(2);
        assertEquals("Sell Limit", pending.getType());
        assertTrue(pending.isPending());
        assertEquals(1.3, pending.getOpenPrice());
        assertEquals(0.2, pending.getVolume());

        TableView<ExposureEntry> exposure = field(field(tabs, "exposureTabController"), "exposureTable");
        assertEquals(1, exposure.getItems().size(), "pending orders carry no exposure");
        ExposureEntry eurusd = exposure.getItems().get(0);
        assertEquals("EURUSD", eurusd.getSymbol());
        assertEquals("Long", eurusd.getNetPositionType());
        assertEquals(0.6, eurusd.getNetVolume(), 1e-9);
    }

    @Test
    void closedTradeReachesAccountHistoryAndItsExports() throws Exception {
        BottomTabsAreaController tabs = loadTabs();
        FxTestSupport.runFx(() -> {
            tabs.addTradeDirectly("2001", "2026.12.18 09:00", "BUY", 0.5, "EURUSD", 1.1, 1.09, 1.12, 0.0, 0.0, 0.0);
            tabs.markTradeClosed("2001", 1.105, 250.0);
        });
        assertTrue(tabs.getOpenTradesList().isEmpty());
        assertEquals(1, tabs.getClosedTradesList().size());

        AccountHistoryTabController history = FxTestSupport.onFx(() -> field(tabs, "accountHistoryTabController"));
        File csv = dir.resolve("history.csv").toFile();
        File html = dir.resolve("history.html").toFile();
        FxTestSupport.runFx(() -> {
            try {
                call(history, "generateCSVReport", csv);
                call(history, "generateHTMLReport", html);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("2001,EURUSD,BUY,0.50,"), lines.get(1));
        assertTrue(lines.get(1).contains(",1.10500,1.09000,1.12000,250.00,"), lines.get(1));
        String report = Files.readString(html.toPath());
        assertTrue(report.contains("<td>2001</td>") && report.contains("$250.00"), report);
    }

    @Test
    void exportDataWritesTheClosedTradesOfThePeriodToCsvAndXlsx() throws Exception {
        BottomTabsAreaController tabs = loadTabs();
        Trade recent = new Trade("EURUSD", "3001", "3001", "BUY", 1.0, 1.1, "", LocalDateTime.now().minusHours(2), 0, 0, 0, 0, 0);
        recent.setCloseTime(LocalDateTime.now().minusHours(1));
        recent.setClosePrice(1.101);
        recent.setProfit(100.0);
        Trade old = new Trade("GBPUSD", "3002", "3002", "SELL", 2.0, 1.3, "", LocalDateTime.now().minusYears(2), 0, 0, 0, 0, 0);
        old.setCloseTime(LocalDateTime.now().minusYears(2));
        FxTestSupport.runFx(() -> tabs.setClosedTrades(List.of(recent, old)));

        ExportDataController export = FxTestSupport.show("ExportData.fxml").getController();
        File csv = dir.resolve("export.csv").toFile();
        File xlsx = dir.resolve("export.xlsx").toFile();
        LocalDate from = LocalDate.now().minusDays(30);
        FxTestSupport.runFx(() -> {
            try {
                call(export, "exportDataToCsv", csv, from, LocalDate.now());
                call(export, "exportDataToExcel", xlsx, from, LocalDate.now());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        String text = Files.readString(csv.toPath());
        assertTrue(text.contains(LocalDate.now() + ",EURUSD,BUY,1.00,1.10000,1.10100,"), text);
        assertTrue(text.contains("Executed,100.00"), text);
        assertFalse(text.contains("GBPUSD"), "a trade closed outside the period is left out");
        assertTrue(text.contains("Total Trades:,1"), text);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            assertEquals("EURUSD", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals("100.00", book.getSheetAt(0).getRow(1).getCell(9).getStringCellValue());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void journalFiltersByLevelAndSearchAndSavesToFile() throws Exception {
        JournalService journal = JournalService.getInstance();
        Parent root = FxTestSupport.show("JournalTab.fxml").getRoot();
        FxTestSupport.runFx(() -> {
            journal.logInfo("TRADE", "order 4711 opened");
            journal.logError("NETWORK", "connection lost");
        });
        FxTestSupport.settle(200);
        TableView<JournalEvent> table = (TableView<JournalEvent>) root.lookup("#journalTable");
        ComboBox<String> level = (ComboBox<String>) root.lookup("#levelFilterCombo");
        TextField search = (TextField) root.lookup("#searchField");

        FxTestSupport.runFx(() -> level.getSelectionModel().select("ERROR"));
        assertFalse(table.getItems().isEmpty());
        assertTrue(table.getItems().stream().allMatch(e -> e.getLevel().equals("ERROR")));

        FxTestSupport.runFx(() -> { level.getSelectionModel().select("All"); search.setText("4711"); });
        assertEquals(1, table.getItems().size());
        assertEquals("TRADE", table.getItems().get(0).getCategory());

        Path saved = dir.resolve("journal.log");
        journal.saveToFile(saved);
        assertTrue(Files.readString(saved).contains("order 4711 opened"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
