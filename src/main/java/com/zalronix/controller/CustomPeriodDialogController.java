/*
 * Lets the user pick a from and a to date-time, either by hand or through preset period buttons,
 * and hands the result back through getters. initialize fills the hour and minute combos and then
 * applies the last-month preset, so the dialog opens with a full range. Preset handlers only write
 * into the pickers and combos. Nothing is stored until handleOK parses those controls into two
 * LocalDateTime values, rejects missing or reversed input with a warning, and sets confirmed
 * before closing the window. Callers should read isConfirmed before using the date-times.
 */
package com.zalronix.controller;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

public class CustomPeriodDialogController implements Initializable {

    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;
    @FXML private ComboBox<String> fromHourCombo;
    @FXML private ComboBox<String> fromMinuteCombo;
    @FXML private ComboBox<String> toHourCombo;
    @FXML private ComboBox<String> toMinuteCombo;
    @FXML private Button okBtn;
    @FXML private Button cancelBtn;

    /**
     * Null until handleOK gets past the missing-date check. They are assigned before the order
     * check, so a rejected reversed range leaves values here while confirmed stays false.
     */
    private LocalDateTime fromDateTime;
    private LocalDateTime toDateTime;
    /**
     * Becomes true only on a successful OK. Cancel, or closing the window another way, leaves it
     * false.
     */
    private boolean confirmed = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize time combo boxes
        initializeTimeComboBoxes();

        // Set default period to "Last Month"
        handleLastMonthPeriod();

        // Console trace only; it has no effect on the dialog.
        System.out.println("\u2705 CustomPeriodDialogController initialized");
    }

    /**
     * Initialize hour and minute combo boxes
     */
    private void initializeTimeComboBoxes() {
        // Initialize hours (00-23)
        for (int i = 0; i < 24; i++) {
            // Zero-padded text such as "07" matches the strings that setTimeRange passes in and
            // that handleOK parses back to int.
            String hour = String.format("%02d", i);
            fromHourCombo.getItems().add(hour);
            toHourCombo.getItems().add(hour);
        }

        // Initialize minutes (00, 15, 30, 45)
        fromMinuteCombo.setItems(FXCollections.observableArrayList("00", "15", "30", "45"));
        toMinuteCombo.setItems(FXCollections.observableArrayList("00", "15", "30", "45"));

        // Set default values
        fromHourCombo.setValue("00");
        fromMinuteCombo.setValue("00");
        toHourCombo.setValue("23");
        toMinuteCombo.setValue("45");
    }

    /**
     * Handle preset period buttons
     */
    @FXML
    private void handleTodayPeriod() {
        // From and To are the same date, covering 00:00 to 23:45 of that day.
        LocalDate today = LocalDate.now();
        setDateRange(today, today);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleYesterdayPeriod() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        setDateRange(yesterday, yesterday);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleThisWeekPeriod() {
        LocalDate today = LocalDate.now();
        // getValue is ISO, with Monday 1 and Sunday 7. Thursday (4) minus 3 days gives Monday, and
        // on Sunday (7) minus 6 gives the Monday of the same week.
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        setDateRange(monday, today);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleLastWeekPeriod() {
        LocalDate today = LocalDate.now();
        // Going back value+6 days lands on the previous week's Monday. From Wednesday (3), minus 9
        // days is last Monday, and plus 6 gives last Sunday.
        LocalDate lastMonday = today.minusDays(today.getDayOfWeek().getValue() + 6);
        LocalDate lastSunday = lastMonday.plusDays(6);
        setDateRange(lastMonday, lastSunday);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleThisMonthPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstOfMonth = today.withDayOfMonth(1);
        setDateRange(firstOfMonth, today);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleLastMonthPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstOfThisMonth = today.withDayOfMonth(1);
        // Stepping back one day from the first of this month handles every month length and the
        // year change. From 15 March this gives 1 March, then the last day of February, then 1
        // February; from January it gives December of the previous year.
        LocalDate lastOfLastMonth = firstOfThisMonth.minusDays(1);
        LocalDate firstOfLastMonth = lastOfLastMonth.withDayOfMonth(1);
        setDateRange(firstOfLastMonth, lastOfLastMonth);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleLast3MonthsPeriod() {
        LocalDate today = LocalDate.now();
        // minusMonths clamps to a valid day, so 31 May gives the last day of February.
        LocalDate threeMonthsAgo = today.minusMonths(3);
        setDateRange(threeMonthsAgo, today);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleThisYearPeriod() {
        LocalDate today = LocalDate.now();
        LocalDate firstOfYear = LocalDate.of(today.getYear(), 1, 1);
        setDateRange(firstOfYear, today);
        setTimeRange("00", "00", "23", "45");
    }

    @FXML
    private void handleAllTimePeriod() {
        LocalDate today = LocalDate.now();
        // All time is taken as the ten years up to today.
        LocalDate veryOld = today.minusYears(10); // 10 years back
        setDateRange(veryOld, today);
        setTimeRange("00", "00", "23", "45");
    }

    /**
     * Set date range
     */
    private void setDateRange(LocalDate from, LocalDate to) {
        // Only the controls change here; the stored fields are set by handleOK.
        fromDatePicker.setValue(from);
        toDatePicker.setValue(to);
    }

    /**
     * Set time range
     */
    private void setTimeRange(String fromHour, String fromMinute, String toHour, String toMinute) {
        fromHourCombo.setValue(fromHour);
        fromMinuteCombo.setValue(fromMinute);
        toHourCombo.setValue(toHour);
        toMinuteCombo.setValue(toMinute);
    }

    @FXML
    private void handleOK() {
        try {
            LocalDate fromDate = fromDatePicker.getValue();
            LocalDate toDate = toDatePicker.getValue();

            // A picker can be empty if the user cleared it.
            if (fromDate == null || toDate == null) {
                showAlert("Invalid Date", "Please select both From and To dates.");
                return;
            }

            // Get time values
            int fromHour = Integer.parseInt(fromHourCombo.getValue());
            int fromMinute = Integer.parseInt(fromMinuteCombo.getValue());
            int toHour = Integer.parseInt(toHourCombo.getValue());
            int toMinute = Integer.parseInt(toMinuteCombo.getValue());

            // Create LocalDateTime objects
            fromDateTime = LocalDateTime.of(fromDate, LocalTime.of(fromHour, fromMinute));
            toDateTime = LocalDateTime.of(toDate, LocalTime.of(toHour, toMinute));

            // Equal start and end are accepted; only a start strictly after the end is rejected.
            if (fromDateTime.isAfter(toDateTime)) {
                showAlert("Invalid Range", "From date/time must be before To date/time.");
                return;
            }

            confirmed = true;
            closeDialog();
        } catch (Exception e) {
            showAlert("Error", "Invalid date or time selection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    private void handleCancel() {
        confirmed = false;
        closeDialog();
    }

    private void closeDialog() {
        // The window is found from okBtn's scene, so no stage has to be passed in. Cancel uses the
        // same path.
        Stage stage = (Stage) okBtn.getScene().getWindow();
        stage.close();
    }

    private void showAlert(String title, String message) {
        // showAndWait blocks until the user dismisses the warning; the null header leaves only the
        // message text.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // Getter methods
    public LocalDateTime getFromDateTime() { return fromDateTime; }
    public LocalDateTime getToDateTime() { return toDateTime; }
    public boolean isConfirmed() { return confirmed; }
}
