/*
 * Builds a table of the terminal's closed trades within a date range and writes it to a file the
 * user picks, as CSV or as an XLSX sheet. The period combo drives the two date pickers: presets
 * write both dates and hide the pickers, while "Custom Period" shows them for editing.
 * handleExport validates, asks for a file, and has one writer build rows through
 * getTradingHistoryData, which reads trades from the BottomTabsAreaController singleton and adds a
 * summary block. On success exportResult becomes "SUCCESS" and the window closes. A write error
 * sets exportFailed and keeps the dialog open. setDialogStage must be called before export or
 * cancel, since both use the stage directly.
 */
package com.zalronix.controller;

import com.zalronix.model.Trade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Export dialog that writes the closed trades of a chosen period to a CSV or XLSX file.
 */
public class ExportDataController implements Initializable {

    /**
     * The period strings are matched literally in setDatesBasedOnPeriod,
     * updateDatePickersVisibility and isValidInput, so renaming one means changing all of them.
     */
    @FXML private ComboBox<String> timePeriodComboBox;
    @FXML private DatePicker fromDate;
    @FXML private DatePicker toDate;
    @FXML private Label fromDateLabel;
    @FXML private Label toDateLabel;
    @FXML private RadioButton csvFormatRadio;
    @FXML private RadioButton excelFormatRadio;
    @FXML private ToggleGroup exportFormatToggleGroup;

    private Stage dialogStage;
    /**
     * Null until export succeeds, the user cancels, or the window is closed. A failed write does
     * not set it.
     */
    private String exportResult; // "SUCCESS", "CANCEL"
    /**
     * Reset before each write and set by the writers' catch blocks, so handleExport can stop
     * before the success message.
     */
    private boolean exportFailed;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize time period combo box
        timePeriodComboBox.setItems(FXCollections.observableArrayList(
                "Full History", "Last Year", "Last 30 Days", "Last Week", "Last Day", "Custom Period"
        ));
        // This selection happens before the listener below is added, so the explicit calls at the
        // end of initialize apply the first state.
        timePeriodComboBox.getSelectionModel().selectFirst(); // Default to Full History

        // Set default dates
        toDate.setValue(LocalDate.now());
        // These defaults are replaced right away when setDatesBasedOnPeriod runs for the default
        // "Full History" entry.
        fromDate.setValue(LocalDate.now().minusYears(1)); // Default to Last Year

        // Listen for changes in time period selection
        timePeriodComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            updateDatePickersVisibility(newVal);
            setDatesBasedOnPeriod(newVal);
        });

        // Initial visibility update
        updateDatePickersVisibility(timePeriodComboBox.getSelectionModel().getSelectedItem());
        setDatesBasedOnPeriod(timePeriodComboBox.getSelectionModel().getSelectedItem());
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
        // Handle close event gracefully
        this.dialogStage.setOnCloseRequest(event -> {
            exportResult = "CANCEL";
            dialogStage.close();
        });
    }

    private void updateDatePickersVisibility(String selectedPeriod) {
        // setManaged(false) also takes the controls out of layout, so hidden pickers leave no
        // empty gap.
        boolean isCustom = "Custom Period".equals(selectedPeriod);
        fromDate.setVisible(isCustom);
        fromDate.setManaged(isCustom);
        fromDateLabel.setVisible(isCustom);
        fromDateLabel.setManaged(isCustom);
        toDate.setVisible(isCustom);
        toDate.setManaged(isCustom);
        toDateLabel.setVisible(isCustom);
        toDateLabel.setManaged(isCustom);
    }

    private void setDatesBasedOnPeriod(String selectedPeriod) {
        LocalDate today = LocalDate.now();
        switch (selectedPeriod) {
            case "Full History":
                // Trades dated before this fixed start are filtered out by getTradingHistoryData
                // even under "Full History".
                fromDate.setValue(LocalDate.of(2000, 1, 1)); // Arbitrary early date
                toDate.setValue(today);
                break;
            case "Last Year":
                fromDate.setValue(today.minusYears(1));
                toDate.setValue(today);
                break;
            case "Last 30 Days":
                // Both ends are inclusive later, so this spans 31 calendar days; on 31 March it
                // starts on 1 March. "Last Day" likewise covers yesterday and today.
                fromDate.setValue(today.minusDays(30));
                toDate.setValue(today);
                break;
            case "Last Week":
                fromDate.setValue(today.minusWeeks(1));
                toDate.setValue(today);
                break;
            case "Last Day":
                fromDate.setValue(today.minusDays(1));
                toDate.setValue(today);
                break;
            // The pickers keep the last preset's dates, so switching from "Last Week" to custom
            // starts with last week's range.
            case "Custom Period":
                // Dates are already set from user input or previous logic
                break;
        }
    }

    @FXML
    private void handleExport(ActionEvent event) {
        if (isValidInput()) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Trading History");

            // The format is chosen by the radio's label text; anything other than "CSV" is written
            // as Excel.
            RadioButton selectedFormat = (RadioButton) exportFormatToggleGroup.getSelectedToggle();
            String formatText = selectedFormat.getText();
            String fileExtension;
            String defaultFileName;

            if ("CSV".equals(formatText)) {
                fileExtension = "*.csv";
                // BASIC_ISO_DATE renders today's date as eight digits without separators in the
                // suggested name.
                defaultFileName = "trading_history_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".csv";
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files (*.csv)", fileExtension));
            } else { // Excel
                fileExtension = "*.xlsx";
                defaultFileName = "trading_history_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx";
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", fileExtension));
            }
            fileChooser.setInitialFileName(defaultFileName);
            // showSaveDialog blocks and returns null when the user cancels the save dialog.
            File file = fileChooser.showSaveDialog(dialogStage);

            if (file != null) {
                // Get the date range based on selection
                LocalDate startDate = fromDate.getValue();
                LocalDate endDate = toDate.getValue();

                exportFailed = false;
                if ("CSV".equals(formatText)) {
                    exportDataToCsv(file, startDate, endDate);
                } else { // Excel
                    exportDataToExcel(file, startDate, endDate);
                }
                // The writer has already shown its error alert; the dialog stays open so the user
                // can retry, and exportResult is left as it was.
                if (exportFailed) {
                    return;
                }
                exportResult = "SUCCESS";
                showAlert(Alert.AlertType.INFORMATION, "Export Successful", "Trading history exported",
                        "Data has been successfully exported to: " + file.getAbsolutePath());
                dialogStage.close();
            } else {
                // User cancelled the file save dialog
                exportResult = "CANCEL";
            }
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        exportResult = "CANCEL";
        dialogStage.close();
    }

    private boolean isValidInput() {
        // Check for date range validity if "Custom Period" is selected
        if ("Custom Period".equals(timePeriodComboBox.getSelectionModel().getSelectedItem())) {
            if (fromDate.getValue() == null || toDate.getValue() == null) {
                showAlert(Alert.AlertType.ERROR, "Input Error", "Missing Dates",
                        "Please select both 'From Date' and 'To Date' for custom period.");
                return false;
            }
            if (fromDate.getValue().isAfter(toDate.getValue())) {
                showAlert(Alert.AlertType.ERROR, "Input Error", "Invalid Date Range",
                        "'From Date' cannot be after 'To Date'.");
                return false;
            }
        }
        return true;
    }

    // Closed trades the terminal holds (Account History), closed within the period
    private List<List<String>> getTradingHistoryData(LocalDate startDate, LocalDate endDate) {
        List<List<String>> data = new ArrayList<>();

        // Headers
        data.add(List.of("Date", "Symbol", "Type", "Volume", "Open Price", "Close Price", "Stop Loss", "Take Profit", "Status", "Profit/Loss", "Comment"));

        // A missing singleton gives an empty list, so the file still gets the header and a summary
        // with zero counts.
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        // Both ends are inclusive; a trade without a close time is dated by its open time.
        for (Trade t : tabs != null ? tabs.getClosedTradesList() : List.<Trade>of()) {
            // The Date column and the range filter use the close date, or the open date when there
            // is no close time.
            LocalDate date = (t.getCloseTime() != null ? t.getCloseTime() : t.getOpenTime()).toLocalDate();
            // Both ends are inclusive: a trade on endDate is kept.
            if (date.isBefore(startDate) || date.isAfter(endDate)) continue;
            // Locale.US keeps "." as the decimal separator, which the summary's Double.parseDouble
            // below depends on.
            data.add(List.of(date.toString(), t.getSymbol(), t.getType(), String.format(Locale.US, "%.2f", t.getVolume()),
                    String.format(Locale.US, "%.5f", t.getOpenPrice()), String.format(Locale.US, "%.5f", t.getClosePrice()),
                    String.format(Locale.US, "%.5f", t.getSl()), String.format(Locale.US, "%.5f", t.getTp()),
                    t.isPending() ? "Cancelled" : "Executed", String.format(Locale.US, "%.2f", t.getProfit()),
                    t.getComment() != null ? t.getComment() : ""));
        }

        // Summary
        double netProfitLoss = 0.0;
        // This counts data rows before the summary is appended.
        int totalTrades = data.size() - 1; // Exclude header row
        int executedTrades = 0;
        int cancelledTrades = 0;
        double totalVolume = 0.0;
        int winningTrades = 0;
        int losingTrades = 0;

        // Totals are computed by parsing the formatted strings back, so they use rounded values.
        // Two profits of 0.004 each show as "0.00", count as neither winning nor losing, and add
        // 0.00 to the net.
        for (int i = 1; i < data.size(); i++) { // Start from 1 to skip header
            List<String> trade = data.get(i);
            // Indexes 8, 9 and 3 follow the header order (Status, Profit/Loss, Volume); reordering
            // the columns means changing them here.
            String status = trade.get(8);
            double profitLoss = 0.0;
            String volumeStr = trade.get(3);

            try {
                // Volume is summed over every row, cancelled ones included.
                totalVolume += Double.parseDouble(volumeStr);
            } catch (NumberFormatException e) {
                // Ignore invalid numbers
            }

            // Only executed rows affect profit and the win/loss counts; a profit of exactly zero
            // counts as neither.
            if ("Executed".equals(status)) {
                executedTrades++;
                String profitLossStr = trade.get(9);
                try {
                    profitLoss = Double.parseDouble(profitLossStr);
                    netProfitLoss += profitLoss;
                    if (profitLoss > 0) {
                        winningTrades++;
                    } else if (profitLoss < 0) {
                        losingTrades++;
                    }
                } catch (NumberFormatException e) {
                    // Ignore invalid numbers
                }
            } else if ("Cancelled".equals(status)) {
                cancelledTrades++;
            }
        }

        // Add summary rows
        data.add(List.of("", "", "", "", "", "", "", "", "", "", "")); // Empty row
        data.add(List.of("Summary:", "", "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Total Trades:", String.valueOf(totalTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Executed Trades:", String.valueOf(executedTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Cancelled Trades:", String.valueOf(cancelledTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Total Volume:", String.format(Locale.US, "%.2f", totalVolume), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Winning Trades:", String.valueOf(winningTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Losing Trades:", String.valueOf(losingTrades), "", "", "", "", "", "", "", "", ""));
        data.add(List.of("Net Profit/Loss (USD):", String.format(Locale.US, "%.2f", netProfitLoss), "", "", "", "", "", "", "", "", ""));

        return data;
    }

    private void exportDataToCsv(File file, LocalDate startDate, LocalDate endDate) {
        // PrintWriter does not throw on write errors, so checkError is turned into an IOException
        // that reaches the catch below.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            List<List<String>> allData = getTradingHistoryData(startDate, endDate);
            for (List<String> row : allData) {
                writer.println(row.stream().map(ExportDataController::csvField).collect(Collectors.joining(",")));
            }
            if (writer.checkError()) {
                throw new IOException("Write to the CSV file failed");
            }
        } catch (IOException e) {
            exportFailed = true;
            showAlert(Alert.AlertType.ERROR, "Export Error", "Failed to export data to CSV", "An error occurred while writing to the CSV file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void exportDataToExcel(File file, LocalDate startDate, LocalDate endDate) {
        // Both resources are closed even when writing fails. The output file is opened before the
        // sheet is built.
        try (Workbook workbook = new XSSFWorkbook();
             FileOutputStream fileOut = new FileOutputStream(file)) {

            Sheet sheet = workbook.createSheet("Trading History");
            List<List<String>> allData = getTradingHistoryData(startDate, endDate);

            // Rows and columns are zero-based, and every cell is written as text, so numbers
            // appear as text cells in the sheet.
            int rowNum = 0;
            for (List<String> rowData : allData) {
                Row row = sheet.createRow(rowNum++);
                int colNum = 0;
                for (String cellData : rowData) {
                    Cell cell = row.createCell(colNum++);
                    cell.setCellValue(cellData);
                }
            }

            // Auto-size columns for better readability
            for (int i = 0; i < allData.get(0).size(); i++) {
                sheet.autoSizeColumn(i);
            }

            workbook.write(fileOut);
        } catch (IOException e) {
            exportFailed = true;
            showAlert(Alert.AlertType.ERROR, "Export Error", "Failed to export data to Excel", "An error occurred while writing to the Excel file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Null if the dialog was never closed through one of the handlers above.
     */
    public String getExportResult() {
        return exportResult;
    }

    /**
     * Fields with a comma, quote or line break are wrapped in quotes, and inner quotes are
     * doubled. For example, say "hi", ok becomes "say ""hi"", ok".
     */
    private static String csvField(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * showAndWait blocks until the user dismisses the alert.
     */
    private void showAlert(Alert.AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
