/*
 * Drives a JavaFX dialog that edits one price alert. Initialize fills the fixed choice lists, sets
 * up both spinners, wires the handlers and sets a default expiration. setAlertEntry then loads an
 * existing entry or resets to defaults, and setAvailableSymbols fills the symbol list. Changing
 * the symbol or condition looks up the live bid or ask in the market-watch controller singleton
 * and pre-fills the value spinner. The expiration is kept in its own field, changed through a
 * modal picker and only mirrored in the read-only text field. getAlertEntryFromFields turns the
 * fields back into an AlertEntry, updating the loaded one in place when there is one.
 */
package com.zalronix.controller;

import com.zalronix.model.AlertEntry;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

public class AlertEditorDialogController implements Initializable {

    /**
     * Injected by the FXML loader, so none of these can be used before initialize has run.
     */
    @FXML private CheckBox enableCheckBox;
    @FXML private ComboBox<String> actionComboBox;
    @FXML private ComboBox<String> symbolComboBox;
    @FXML private ComboBox<String> soundSourceComboBox;
    @FXML private ComboBox<String> timeoutComboBox;
    @FXML private TextField expirationDisplayField;
    @FXML private Button expirationPickerButton;
    @FXML private ComboBox<String> conditionComboBox;
    @FXML private Spinner<Double> valueSpinner;
    @FXML private Spinner<Integer> maxIterationsSpinner;

    /**
     * Null means a new alert is being created; non-null means this object is being edited and is
     * returned mutated by getAlertEntryFromFields.
     */
    private AlertEntry currentAlert;
    /**
     * The expiration value that is saved; expirationDisplayField only shows it, so edits to that
     * text field are never read back.
     */
    private LocalDateTime selectedExpirationDateTime;
    private MarketWatchAreaController marketWatchController;
    /**
     * Minute precision, which is why every default expiration has its seconds and nanos zeroed.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Pobierz referencję do MarketWatch
        this.marketWatchController = MarketWatchAreaController.getInstance();

        // 1. Wypełnij prostsze ComboBoxy
        populateComboBoxes();

        // 2. Skonfiguruj Spinnery
        setupSpinners();

        // 3. Podłącz akcje
        if (expirationPickerButton != null) {
            expirationPickerButton.setOnAction(e -> openDateTimePickerPopup());
        }

        // Słucha zmian symbolu i podpowiada cenę
        symbolComboBox.setOnAction(e -> {
            // A ComboBox fires its action whenever its value property changes, including
            // programmatic setValue calls, so setAvailableSymbols and setAlertEntry also start
            // this price lookup.
            updateValueFromMarketWatch();
        });

        // Słucha zmian warunku (np. z Bid< na Ask>)
        conditionComboBox.setOnAction(e -> {
            updateValueFromMarketWatch();
        });

        // 4. Ustaw domyślne wartości
        selectedExpirationDateTime = LocalDateTime.now().plusWeeks(1).withSecond(0).withNano(0);
        updateExpirationDisplayField();
    }


    /**
     * Automatically updates the value field with the current Bid or Ask price from MarketWatch
     */
    private void updateValueFromMarketWatch() {
        String symbol = symbolComboBox.getValue();
        String condition = conditionComboBox.getValue();

        // Returns without touching the spinner until both a symbol and a condition are chosen.
        if (symbol == null || symbol.isEmpty() || condition == null) {
            return;
        }

        try {
            // The singleton may not have existed when initialize ran, so the lookup is retried on
            // each call.
            if (marketWatchController == null) {
                // Try to get instance again
                marketWatchController = MarketWatchAreaController.getInstance();
            }

            if (marketWatchController != null) {
                // The array is read as index 0 bid and index 1 ask; anything shorter is treated as
                // no data.
                double[] prices = marketWatchController.getPricesForSymbol(symbol);
                if (prices != null && prices.length >= 2) {
                    double bid = prices[0];
                    double ask = prices[1];

                    // Pick ASK for Ask conditions, otherwise BID
                    double price;
                    // The match is a case-insensitive substring test, so "Ask >" picks the ask,
                    // while "Time ==" matches neither word and falls through to the bid.
                    if (condition.toLowerCase().contains("bid")) {
                        price = bid;
                        System.out.println("📊 [V30] Using BID price for " + symbol + ": " + price);
                    } else if (condition.toLowerCase().contains("ask")) {
                        price = ask;
                        System.out.println("📊 [V30] Using ASK price for " + symbol + ": " + price);
                    } else {
                        price = bid;
                        System.out.println("📊 [V30] Using default (BID) price for " + symbol + ": " + price);
                    }

                    // A zero or negative price leaves the spinner's current value unchanged.
                    if (price > 0) {
                        valueSpinner.getValueFactory().setValue(price);
                        // The editor text is written after setValue so that the symbol-based
                        // precision replaces the converter's magnitude-based text; e.g. a gold
                        // price of 2350.4 shows as "2350.40" here instead of the converter's
                        // "2350.400".
                        valueSpinner.getEditor().setText(formatPrice(price, symbol));
                    }
                } else {
                    System.err.println("⚠️ [V30] No prices available for " + symbol);
                }
            } else {
                System.err.println("⚠️ [V30] MarketWatchController not available");
            }
        } catch (Exception e) {
            // Any failure is only logged; the spinner keeps whatever value it had.
            System.err.println("❌ [V30] Error getting price from MarketWatch: " + e.getMessage());
        }
    }

    /**
     * Dynamic price formatting based on symbol type
     */
    private String formatPrice(double price, String symbol) {
        // With no symbol, five decimals are used, the same as a standard FX pair.
        if (symbol == null) return String.format("%.5f", price);
        
        // JPY is tested first, so a symbol containing both JPY and one of the index names gets
        // three decimals. String.format here uses the default locale and may write a comma
        // separator, which the spinner's parsers accept by replacing commas with dots.
        String s = symbol.toUpperCase();
        // JPY pairs: 3 decimals
        if (s.contains("JPY")) return String.format("%.3f", price);
        // Indices & Commodities: 2 decimals
        if (s.contains("XAU") || s.contains("GOLD") || s.contains("US30") || s.contains("DJ30") || 
            s.contains("NAS") || s.contains("SPX") || s.contains("BTC") || s.contains("ETH")) 
            return String.format("%.2f", price);
        // Standard FX: 5 decimals
        return String.format("%.5f", price);
    }

    /**
     * Wypełnia statyczne ComboBoxy
     */
    private void populateComboBoxes() {
        // Akcja
        actionComboBox.setItems(FXCollections.observableArrayList("Sound", "Notification"));
        // Matches the default that setAlertEntry picks with selectFirst for a new alert.
        actionComboBox.setValue("Sound");

        // Symbol ComboBox jest wypełniany przez metodę setAvailableSymbols()
        // Tutaj tylko inicjalizujemy pustą listę
        symbolComboBox.setItems(FXCollections.observableArrayList());

        // Dźwięk
        soundSourceComboBox.setItems(FXCollections.observableArrayList("alert.wav", "alert2.wav", "connect.wav", "disconnect.wav"));
        if (!soundSourceComboBox.getItems().isEmpty()) {
            soundSourceComboBox.setValue(soundSourceComboBox.getItems().get(0));
        }

        // Timeout
        timeoutComboBox.setItems(FXCollections.observableArrayList("10 sec", "30 sec", "1 min", "5 min"));
        // Timeout choices are kept as display strings and stored in the entry unchanged.
        timeoutComboBox.setValue("10 sec");

        // Warunek
        conditionComboBox.setItems(FXCollections.observableArrayList(
                "Bid <", "Bid >", "Ask <", "Ask >", "Time =="));
        // Setting the condition while no symbol is chosen fires the lookup, which returns at once.
        conditionComboBox.setValue("Bid <");
    }

    /**
     * Ustawia dostępne symbole z Market Watch
     */
    public void setAvailableSymbols(List<String> symbols) {
        // A null or empty list clears the symbol choices and leaves the selection as it was.
        if (symbols != null && !symbols.isEmpty()) {
            symbolComboBox.setItems(FXCollections.observableArrayList(symbols));
            // Jeśli nie edytujemy istniejącego alertu, wybierz pierwszy symbol
            if (currentAlert == null && !symbols.isEmpty()) {
                // A first symbol is chosen only for a new alert; an edited alert keeps the symbol
                // that setAlertEntry put in. If this runs before setAlertEntry, currentAlert is
                // still null, so the first symbol is chosen and the queued lookup below can
                // overwrite a value loaded afterwards.
                symbolComboBox.setValue(symbols.get(0));
                // Jeśli mamy wybrany domyślny symbol, od razu podpowiedz cenę
                Platform.runLater(() -> updateValueFromMarketWatch());
            }
            // setValue above already fires the combo action; runLater queues one more lookup that
            // runs after the caller's current call finishes.
            System.out.println("✅ AlertEditorDialog: Loaded " + symbols.size() + " symbols from Market Watch");
        } else {
            System.err.println("⚠️ AlertEditorDialog: No symbols available!");
            symbolComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    /**
     * Both spinners are editable, and typed text is committed by the handlers below on Enter or on
     * focus loss.
     */
    private void setupSpinners() {
        // Dynamic step & smart formatting for price precision
        SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 1000000.0, 0.0, 0.00001) {
                @Override
                public void decrement(int steps) {
                    double val = getValue();
                    // The step comes from the current value, and decrementing stops at zero, e.g.
                    // 0.00003 minus four steps of 0.00001 gives 0.0.
                    setValue(Math.max(0.0, val - (calculateStep(val) * steps)));
                }

                @Override
                public void increment(int steps) {
                    double val = getValue();
                    // The step is taken from the value before the move, e.g. 9.99999 plus one step
                    // of 0.00001 reaches 10.0, and the next step is 0.001.
                    setValue(val + (calculateStep(val) * steps));
                }

                private double calculateStep(double val) {
                    // Step table by magnitude: 1.08500 moves to 1.08501, 150.0 to 150.01, 1500.0
                    // to 1500.1 and 12000.0 to 12001.0.
                    if (val >= 10000) return 1.0;
                    if (val >= 1000) return 0.1;
                    if (val >= 100) return 0.01;
                    if (val >= 10) return 0.001;
                    return 0.00001;
                }
            };

        valueSpinner.setValueFactory(valueFactory);
        valueSpinner.setEditable(true);

        // Converter for dynamic formatting
        valueFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double d) {
                // Display thresholds differ from the step thresholds: values from 100 up to 10000
                // show three decimals, so 1500.1 shows as "1500.100".
                if (d == null) return "0.00000";
                if (d >= 10000) return String.format("%.2f", d);
                if (d >= 100) return String.format("%.3f", d);
                return String.format("%.5f", d);
            }

            @Override
            public Double fromString(String s) {
                // Empty or unparsable text becomes 0.0 instead of throwing, and a comma decimal
                // separator is accepted.
                if (s == null || s.isEmpty()) return 0.0;
                try {
                    return Double.parseDouble(s.replace(",", "."));
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
        });

        // Editor commit handling
        valueSpinner.getEditor().setOnAction(e -> {
            // Enter commits the typed text; if it does not parse, the editor is reset to the
            // current value's formatted text, so bad input never changes the value.
            try {
                String text = valueSpinner.getEditor().getText().replace(",", ".");
                double val = Double.parseDouble(text);
                valueSpinner.getValueFactory().setValue(val);
            } catch (NumberFormatException ex) {
                valueSpinner.getEditor().setText(valueFactory.getConverter().toString(valueSpinner.getValue()));
            }
        });

        // Runs the same parse-or-revert logic when the spinner loses focus, so text typed without
        // pressing Enter is still committed.
        valueSpinner.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
            if (!newFocused) {
                try {
                    String text = valueSpinner.getEditor().getText().replace(",", ".");
                    double val = Double.parseDouble(text);
                    valueSpinner.getValueFactory().setValue(val);
                } catch (NumberFormatException ex) {
                    valueSpinner.getEditor().setText(valueFactory.getConverter().toString(valueSpinner.getValue()));
                }
            }
        });

        // 2. Spinner dla maxIterationsSpinner
        SpinnerValueFactory.IntegerSpinnerValueFactory iterFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 1000, 1);
        // Range 1 to 10000, starting at 1000, the same default that setAlertEntry restores for a
        // new alert.
        maxIterationsSpinner.setValueFactory(iterFactory);

        // Add listener to commit on Enter key
        maxIterationsSpinner.setEditable(true);
        maxIterationsSpinner.getEditor().setOnAction(e -> {
            try {
                int value = Integer.parseInt(maxIterationsSpinner.getEditor().getText());
                // Typed values are clamped into range, e.g. 20000 becomes 10000 and 0 becomes 1;
                // non-numeric text reverts to the current value.
                maxIterationsSpinner.getValueFactory().setValue(Math.max(1, Math.min(10000, value)));
            } catch (NumberFormatException ex) {
                maxIterationsSpinner.getEditor().setText(String.valueOf(maxIterationsSpinner.getValue()));
            }
        });
    }

    private void openDateTimePickerPopup() {
        Dialog<LocalDateTime> dateTimeDialog = new Dialog<>();
        dateTimeDialog.setTitle("Select Expiration Date and Time");
        dateTimeDialog.setHeaderText("Choose the expiration date and time for the alert.");
        // The picker button must already be in a shown scene, because its window becomes the owner
        // of the modal dialog.
        dateTimeDialog.initOwner(expirationPickerButton.getScene().getWindow());
        dateTimeDialog.initModality(Modality.APPLICATION_MODAL);

        DialogPane dialogPane = dateTimeDialog.getDialogPane();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        DatePicker datePicker = new DatePicker();
        // Hour and minute start from the current expiration, or from the present time if there is
        // none.
        Spinner<Integer> hourSpinner = new Spinner<>(0, 23, selectedExpirationDateTime != null ? selectedExpirationDateTime.getHour() : LocalTime.now().getHour());
        Spinner<Integer> minuteSpinner = new Spinner<>(0, 59, selectedExpirationDateTime != null ? selectedExpirationDateTime.getMinute() : LocalTime.now().getMinute());
        hourSpinner.setPrefWidth(60);
        minuteSpinner.setPrefWidth(60);

        if (selectedExpirationDateTime != null) {
            datePicker.setValue(selectedExpirationDateTime.toLocalDate());
        } else {
            // With no expiration set, the date starts one week from today, like the other
            // defaults.
            datePicker.setValue(LocalDate.now().plusWeeks(1));
        }

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10); grid.setPadding(new Insets(20, 10, 10, 10));
        grid.add(new Label("Date:"), 0, 0); grid.add(datePicker, 1, 0);
        grid.add(new Label("Time (HH:mm):"), 0, 1);
        grid.add(new HBox(5, hourSpinner, new Label(":"), minuteSpinner), 1, 1);
        dialogPane.setContent(grid);

        dateTimeDialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // The result is built only on OK. Cancel, closing the window or an empty date yields
                // null, which the Optional below turns into "keep the previous expiration".
                if (datePicker.getValue() == null) return null;
                // Seconds are always zero here because only hour and minute are picked.
                return LocalDateTime.of(datePicker.getValue(), LocalTime.of(hourSpinner.getValue(), minuteSpinner.getValue()));
            }
            return null;
        });

        // Blocks until the dialog closes; the field and the display change only when a date-time
        // was returned.
        Optional<LocalDateTime> result = dateTimeDialog.showAndWait();
        result.ifPresent(dateTime -> {
            this.selectedExpirationDateTime = dateTime;
            updateExpirationDisplayField();
        });
    }

    private void updateExpirationDisplayField() {
        // A null expiration is shown as "None".
        if (selectedExpirationDateTime != null) {
            expirationDisplayField.setText(selectedExpirationDateTime.format(DATE_FORMATTER));
        } else {
            expirationDisplayField.setText("None");
        }
    }

    public void setAlertEntry(AlertEntry entry) {
        // Storing the entry first switches setAvailableSymbols into edit mode, so it no longer
        // replaces the symbol.
        this.currentAlert = entry;
        if (entry != null) {
            enableCheckBox.setSelected(entry.isEnabled());
            actionComboBox.setValue(entry.getAction());
            // Setting the symbol and condition fires a market price lookup, and the entry's own
            // value is written only afterwards so that the stored value wins.
            symbolComboBox.setValue(entry.getSymbol());
            soundSourceComboBox.setValue(entry.getSoundSource());
            timeoutComboBox.setValue(entry.getTimeout());
            // Inicjalizacja daty
            selectedExpirationDateTime = entry.getExpiration();
            updateExpirationDisplayField(); // Aktualizacja wyświetlania

            conditionComboBox.setValue(entry.getCondition());
            try {
                // The value is stored as text; getAlertEntryFromFields writes it with Locale.ROOT,
                // so a dot separator parses here, and any non-numeric text loads as 0.0.
                valueSpinner.getValueFactory().setValue(Double.parseDouble(entry.getValue()));
            } catch (NumberFormatException e) {
                valueSpinner.getValueFactory().setValue(0.0);
            }
            maxIterationsSpinner.getValueFactory().setValue(entry.getMaxIterations());
        } else {
            // Domyślne wartości dla nowego alertu
            enableCheckBox.setSelected(true);
            // New-alert defaults come from the first item of each list; the symbol is left to
            // setAvailableSymbols.
            if (!actionComboBox.getItems().isEmpty()) actionComboBox.getSelectionModel().selectFirst();
            // Domyślny symbol ustawia setAvailableSymbols()
            if (!soundSourceComboBox.getItems().isEmpty()) soundSourceComboBox.getSelectionModel().selectFirst();
            if (!timeoutComboBox.getItems().isEmpty()) timeoutComboBox.getSelectionModel().selectFirst();
            selectedExpirationDateTime = LocalDateTime.now().plusWeeks(1).withSecond(0).withNano(0);
            updateExpirationDisplayField();
            if (!conditionComboBox.getItems().isEmpty()) conditionComboBox.getSelectionModel().selectFirst();
            // Reset to 0.0, but a lookup already queued by setAvailableSymbols can still replace
            // it with a market price.
            valueSpinner.getValueFactory().setValue(0.0);
            maxIterationsSpinner.getValueFactory().setValue(1000);
        }
    }

    /**
     * Only symbol, condition and value are required; on failure null is returned and no alert is
     * changed or created.
     */
    public AlertEntry getAlertEntryFromFields() {
        // Required validation
        if (symbolComboBox.getValue() == null || symbolComboBox.getValue().isEmpty() ||
            conditionComboBox.getValue() == null || conditionComboBox.getValue().isEmpty() ||
            valueSpinner.getValue() == null) {

            System.err.println("❌ Validation failed in AlertEditor - missing required fields");

            // Return null implies the caller should handle it
            return null;
        }

        // Get the selected symbol
        String selectedSymbol = symbolComboBox.getValue();

        // Value formatted with 5 decimals
        String valueStr = String.format(Locale.ROOT, "%.5f", valueSpinner.getValue());

        // In edit mode the same object passed to setAlertEntry is changed and returned, so anyone
        // holding that reference sees the new values even without using the return value.
        if (currentAlert != null) {
            // Update existing alert
            currentAlert.setEnabled(enableCheckBox.isSelected());
            currentAlert.setAction(actionComboBox.getValue());
            currentAlert.setSymbol(selectedSymbol);  // ← UŻYJ wybranego symbolu
            currentAlert.setSoundSource(soundSourceComboBox.getValue());
            currentAlert.setTimeout(timeoutComboBox.getValue());
            currentAlert.setExpiration(selectedExpirationDateTime);
            currentAlert.setCondition(conditionComboBox.getValue());
            currentAlert.setValue(valueStr);
            currentAlert.setMaxIterations(maxIterationsSpinner.getValue());
            return currentAlert;
        } else {
            // Create new AlertEntry
            return new AlertEntry(
                enableCheckBox.isSelected(),
                actionComboBox.getValue(),
                selectedSymbol,  // ← UŻYJ wybranego symbolu
                soundSourceComboBox.getValue(),
                timeoutComboBox.getValue(),
                selectedExpirationDateTime,
                conditionComboBox.getValue(),
                valueStr,
                maxIterationsSpinner.getValue()
            );
        }
    }

    /**
     * Method to get selected sound source (String)
     */
    public String getSelectedSoundSource() {
        // Reads the combo value live, so the result follows the current selection, not a saved
        // entry.
        return soundSourceComboBox.getValue();
    }
}
