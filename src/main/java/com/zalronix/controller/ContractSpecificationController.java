/*
 * Shows one instrument's contract specification as read-only text in a dialog and closes that
 * dialog on request. The FXML loader injects the labels, so both public setters are only usable
 * after loading. The caller gives the window through setDialogStage and then calls
 * setContractSpecification with a symbol and a spec. A null spec sets a no-data title and blanks
 * every value label instead of filling them. The close handler closes whatever stage was stored,
 * and does nothing if none was set.
 */
package com.zalronix.controller;

import com.zalronix.model.ContractSpecification;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class ContractSpecificationController implements Initializable {

    @FXML
    private Label contractSymbolLabel;

    @FXML
    private Label spreadsLabel;

    @FXML
    private Label digitsLabel;

    @FXML
    private Label stopsLevelLabel;

    @FXML
    private Label contractSizeLabel;

    @FXML
    private Label marginCurrencyLabel;

    @FXML
    private Label profitCalculationModeLabel;

    @FXML
    private Label marginCalculationModeLabel;

    @FXML
    private Label marginHedgeLabel;

    @FXML
    private Label marginPercentageLabel;

    @FXML
    private Label tradeLabel;

    @FXML
    private Label executionLabel;

    @FXML
    private Label gtcModeLabel;

    @FXML
    private Label minimalVolumeLabel;

    @FXML
    private Label maximalVolumeLabel;

    @FXML
    private Label volumeStepLabel;

    @FXML
    private Label swapTypeLabel;

    @FXML
    private Label swapLongLabel;

    @FXML
    private Label swapShortLabel;

    @FXML
    private Label threeDaysSwapLabel;

    @FXML
    private Label sundayQuotesLabel;

    @FXML
    private Label sundayTradeLabel;

    @FXML
    private Label mondayQuotesLabel;

    @FXML
    private Label mondayTradeLabel;

    @FXML
    private Label tuesdayQuotesLabel;

    @FXML
    private Label tuesdayTradeLabel;

    @FXML
    private Label wednesdayQuotesLabel;

    @FXML
    private Label wednesdayTradeLabel;

    @FXML
    private Label thursdayQuotesLabel;

    @FXML
    private Label thursdayTradeLabel;

    @FXML
    private Label fridayQuotesLabel;

    @FXML
    private Label fridayTradeLabel;

    @FXML
    private Label saturdayQuotesLabel;

    @FXML
    private Label saturdayTradeLabel;

    /**
     * Stays null until setDialogStage is called; handleCloseButton checks for that, so the
     * controller also works when it is shown without a stored stage.
     */
    private Stage dialogStage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize method - can be used for additional setup if needed
    }

    /**
     * Set the dialog stage reference
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Set the contract specification data to display
     */
    public void setContractSpecification(String symbol, ContractSpecification spec) {
        // The title still names the symbol. Clearing empties values left by an earlier call on the
        // same controller, and the return skips the getters below, which would fail on a null
        // spec.
        if (spec == null) {
            // No specification available
            contractSymbolLabel.setText(symbol + " contract specification (No data available)");
            clearAllLabels();
            return;
        }

        // Set the title
        contractSymbolLabel.setText(symbol + " Contract Specification");

        // Set all the specification values
        spreadsLabel.setText(spec.getSpreads());
        // These values go through String.valueOf, so they show Java's default text for their type,
        // unlike the fixed-decimal fields formatted further down.
        digitsLabel.setText(String.valueOf(spec.getDigits()));
        stopsLevelLabel.setText(String.valueOf(spec.getStopsLevel()));
        contractSizeLabel.setText(String.valueOf(spec.getContractSize()));
        marginCurrencyLabel.setText(spec.getMarginCurrency());
        profitCalculationModeLabel.setText(spec.getProfitCalculationMode());
        marginCalculationModeLabel.setText(spec.getMarginCalculationMode());
        // Two decimals, rounded; for example 0.5 shows as "0.50". String.format without a locale
        // uses the default locale, so the decimal separator may be a comma.
        marginHedgeLabel.setText(String.format("%.2f", spec.getMarginHedge()));

        // The value is treated as a fraction and scaled to a percentage with one decimal; "%%"
        // prints a literal percent sign. For example 0.035 gives "3.5%".
        marginPercentageLabel.setText(String.format("%.1f%%", spec.getMarginPercentage() * 100));

        tradeLabel.setText(spec.getTrade());
        executionLabel.setText(spec.getExecution());
        gtcModeLabel.setText(spec.getGtcMode());
        // Volumes share the two-decimal format, so a step of 0.1 shows as "0.10". Any finer digits
        // are rounded away on screen.
        minimalVolumeLabel.setText(String.format("%.2f", spec.getMinimalVolume()));
        maximalVolumeLabel.setText(String.format("%.2f", spec.getMaximalVolume()));
        volumeStepLabel.setText(String.format("%.2f", spec.getVolumeStep()));

        swapTypeLabel.setText(spec.getSwapType());
        // Swap values use plain String.valueOf and are not rounded, unlike the volumes above.
        swapLongLabel.setText(String.valueOf(spec.getSwapLong()));
        swapShortLabel.setText(String.valueOf(spec.getSwapShort()));
        threeDaysSwapLabel.setText(spec.getThreeDaysSwap());

        // Set weekly schedule
        sundayQuotesLabel.setText(spec.getSundayQuotes());
        sundayTradeLabel.setText(spec.getSundayTrade());
        mondayQuotesLabel.setText(spec.getMondayQuotes());
        mondayTradeLabel.setText(spec.getMondayTrade());
        tuesdayQuotesLabel.setText(spec.getTuesdayQuotes());
        tuesdayTradeLabel.setText(spec.getTuesdayTrade());
        wednesdayQuotesLabel.setText(spec.getWednesdayQuotes());
        wednesdayTradeLabel.setText(spec.getWednesdayTrade());
        thursdayQuotesLabel.setText(spec.getThursdayQuotes());
        thursdayTradeLabel.setText(spec.getThursdayTrade());
        fridayQuotesLabel.setText(spec.getFridayQuotes());
        fridayTradeLabel.setText(spec.getFridayTrade());
        saturdayQuotesLabel.setText(spec.getSaturdayQuotes());
        saturdayTradeLabel.setText(spec.getSaturdayTrade());
    }

    /**
     * Clear all labels when no specification is available
     */
    private void clearAllLabels() {
        spreadsLabel.setText("");
        digitsLabel.setText("");
        stopsLevelLabel.setText("");
        contractSizeLabel.setText("");
        marginCurrencyLabel.setText("");
        profitCalculationModeLabel.setText("");
        marginCalculationModeLabel.setText("");
        marginHedgeLabel.setText("");
        marginPercentageLabel.setText("");
        tradeLabel.setText("");
        executionLabel.setText("");
        gtcModeLabel.setText("");
        minimalVolumeLabel.setText("");
        maximalVolumeLabel.setText("");
        volumeStepLabel.setText("");
        swapTypeLabel.setText("");
        swapLongLabel.setText("");
        swapShortLabel.setText("");
        threeDaysSwapLabel.setText("");

        // Clear weekly schedule
        sundayQuotesLabel.setText("");
        sundayTradeLabel.setText("");
        mondayQuotesLabel.setText("");
        mondayTradeLabel.setText("");
        tuesdayQuotesLabel.setText("");
        tuesdayTradeLabel.setText("");
        wednesdayQuotesLabel.setText("");
        wednesdayTradeLabel.setText("");
        thursdayQuotesLabel.setText("");
        thursdayTradeLabel.setText("");
        fridayQuotesLabel.setText("");
        fridayTradeLabel.setText("");
        saturdayQuotesLabel.setText("");
        saturdayTradeLabel.setText("");
    }

    /**
     * Handle close button click
     */
    @FXML
    private void handleCloseButton() {
        // Closing is skipped when no stage was stored, so a click before setDialogStage is
        // ignored.
        if (dialogStage != null) {
            dialogStage.close();
        }
    }
}
