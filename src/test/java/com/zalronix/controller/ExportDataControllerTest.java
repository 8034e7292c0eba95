/*
 * Drives the export dialog in three cases. The first checks that a period preset fills the date
 * pickers and that a reversed custom range is refused with no export result. The other two hand
 * closed trades to the bottom tabs controller, show a second export view, and invoke its private
 * CSV and Excel writers by name on the FX thread. The written files, kept in a per-test temporary
 * directory, are then read back and checked for included rows, number formats, totals and column
 * alignment.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.model.Trade;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportDataControllerTest {

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards, so the
     * fixed file names never clash between tests.
     */
    @TempDir Path dir;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void periodPresetSetsDatesAndReversedCustomPeriodIsRefused() throws Exception {
        FXMLLoader loader = FxTestSupport.show("ExportData.fxml");
        ExportDataController controller = loader.getController();
        Parent root = loader.getRoot();
        ComboBox<String> period = (ComboBox<String>) root.lookup("#timePeriodComboBox");
        DatePicker from = (DatePicker) root.lookup("#fromDate");
        DatePicker to = (DatePicker) root.lookup("#toDate");

        // Selecting Last 30 Days fills the pickers with today minus 30 days and today; runFx waits
        // for the task, so the pickers are read after the change.
        FxTestSupport.runFx(() -> period.getSelectionModel().select("Last 30 Days"));
        assertEquals(LocalDate.now().minusDays(30), from.getValue());
        assertEquals(LocalDate.now(), to.getValue());

        // The custom range puts from five days after to, and the refusal message is answered and
        // recorded instead of blocking.
        FxTestSupport.withMessagesAnswered(() -> {
            period.getSelectionModel().select("Custom Period");
            from.setValue(LocalDate.now());
            to.setValue(LocalDate.now().minusDays(5));
            ((Button) root.lookupAll(".button").stream()
                    .filter(n -> "Export".equals(((Button) n).getText())).findFirst().orElseThrow()).fire();
        });

        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("Invalid Date Range")),
                FxTestSupport.messages.toString());
        // No export result is set when the range is refused.
        assertNull(controller.getExportResult());
    }

    @Test
    void exportDataWritesTheClosedTradesOfThePeriodToCsvAndXlsx() throws Exception {
        new BottomTabsAreaControllerTest().endServerSession();
        // The export view is expected to take its trades from the closed trades set on this
        // controller, which is what the later assertions depend on.
        BottomTabsAreaController tabs = FxTestSupport.show("BottomTabsArea.fxml").getController();
        Trade recent = new Trade("EURUSD", "3001", "3001", "BUY", 1.0, 1.1, "", LocalDateTime.now().minusHours(2), 0, 0, 0, 0, 0);
        recent.setCloseTime(LocalDateTime.now().minusHours(1));
        recent.setClosePrice(1.101);
        recent.setProfit(100.0);
        // Closed two years ago, far outside the 30-day window, so it must not appear in either
        // file.
        Trade old = new Trade("GBPUSD", "3002", "3002", "SELL", 2.0, 1.3, "", LocalDateTime.now().minusYears(2), 0, 0, 0, 0, 0);
        old.setCloseTime(LocalDateTime.now().minusYears(2));
        FxTestSupport.runFx(() -> tabs.setClosedTrades(List.of(recent, old)));

        ExportDataController export = FxTestSupport.show("ExportData.fxml").getController();
        File csv = dir.resolve("export.csv").toFile();
        File xlsx = dir.resolve("export.xlsx").toFile();
        LocalDate from = LocalDate.now().minusDays(30);
        FxTestSupport.runFx(() -> {
            try {
                // Both writers are called by name through the bottom tabs test's call helper with
                // the file and the date range. Its checked exceptions are wrapped because a
                // Runnable cannot throw them, and runFx then fails with the cause.
                BottomTabsAreaControllerTest.call(export, "exportDataToCsv", csv, from, LocalDate.now());
                BottomTabsAreaControllerTest.call(export, "exportDataToExcel", xlsx, from, LocalDate.now());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        String text = Files.readString(csv.toPath());
        // A row holds the close date, symbol and side, the volume with two decimals and prices
        // with five: 1.0 gives 1.00, 1.1 gives 1.10000 and 1.101 gives 1.10100.
        assertTrue(text.contains(recent.getCloseTime().toLocalDate() + ",EURUSD,BUY,1.00,1.10000,1.10100,"), text);
        assertTrue(text.contains("Executed,100.00"), text);
        assertFalse(text.contains("GBPUSD"), "a trade closed outside the period is left out");
        // Only the recent trade falls in the period, so the summary counts one.
        assertTrue(text.contains("Total Trades:,1"), text);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            // Row 0 is the header, so row 1 holds the recent trade; cell 1 is its symbol and cell
            // 9 its profit, stored as text with two decimals.
            assertEquals("EURUSD", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals("100.00", book.getSheetAt(0).getRow(1).getCell(9).getStringCellValue());
        }
    }

    @Test
    void csvKeepsItsColumnsForACommaInACommentAndInDecimals() throws Exception {
        new BottomTabsAreaControllerTest().endServerSession();
        BottomTabsAreaController tabs = FxTestSupport.show("BottomTabsArea.fxml").getController();
        // The comment contains a comma, and a comma-decimal locale is set below; the test checks
        // that neither shifts the CSV columns.
        Trade hedged = new Trade("EURUSD", "3003", "3003", "BUY", 1.5, 1.1, "hedge, manual", LocalDateTime.now().minusHours(2), 0, 0, 0, 0, 0);
        hedged.setCloseTime(LocalDateTime.now().minusHours(1));
        hedged.setClosePrice(1.101);
        hedged.setProfit(150.0);
        FxTestSupport.runFx(() -> tabs.setClosedTrades(List.of(hedged)));

        ExportDataController export = FxTestSupport.show("ExportData.fxml").getController();
        File csv = dir.resolve("export.csv").toFile();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);   // a comma decimal separator
        try {
            FxTestSupport.runFx(() -> {
                try {
                    BottomTabsAreaControllerTest.call(export, "exportDataToCsv", csv, LocalDate.now().minusDays(30), LocalDate.now());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } finally {
            // Restoring in finally keeps the German default from leaking into later tests even
            // when the export fails.
            Locale.setDefault(locale);
        }

        List<String> lines = Files.readAllLines(csv.toPath());
        // The comment field is quoted because it contains a comma, and the profit keeps a point
        // under the German locale: 150.0 is written 150.00, not 150,00.
        assertTrue(lines.get(1).endsWith(",Executed,150.00,\"hedge, manual\""), lines.get(1));
        // Summary rows put the label and value in the first two fields and pad the rest with empty
        // fields; a volume of 1.5 is written 1.50.
        assertTrue(lines.contains("Total Volume:,1.50,,,,,,,,,"), lines.toString());
        assertTrue(lines.contains("Net Profit/Loss (USD):,150.00,,,,,,,,,"), lines.toString());
    }
}
