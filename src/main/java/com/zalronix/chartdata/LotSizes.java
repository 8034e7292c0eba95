package com.zalronix.chartdata;

import com.zalronix.model.Symbol;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility class for lot size handling
 *
 * Handles normalization of lot sizes (micro lots, mini lots, standard lots)
 * with validation against symbol constraints.
 */
public class LotSizes {
    // Standard lot sizes
    public static final BigDecimal STANDARD_LOT = BigDecimal.ONE;
    public static final BigDecimal MINI_LOT = new BigDecimal("0.1");
    public static final BigDecimal MICRO_LOT = new BigDecimal("0.01");
    public static final BigDecimal NANO_LOT = new BigDecimal("0.001");

    /**
     * Scale of three decimal places, so the smallest value normalizeLotSize and divideLotSizes can
     * return is 0.001, the nano lot.
     */
    private static final int VOLUME_SCALE = 3;

    /**
     * Validate lot size against symbol constraints
     * @param lotSize Lot size to validate
     * @param symbol Symbol with min/max/step constraints
     * @return Validation result
     */
    public static ValidationResult validateLotSize(BigDecimal lotSize, Symbol symbol) {
        // Checks run in order minimum, maximum, step, and the first failure is returned, so a
        // value that is both too small and off-step reports only the minimum.
        try {
            if (lotSize == null || symbol == null) {
                return ValidationResult.failure("Invalid parameters");
            }

            // Check minimum
            BigDecimal minLot = symbol.getMinLot() != null ? symbol.getMinLot() : MICRO_LOT;
            if (lotSize.compareTo(minLot) < 0) {
                return ValidationResult.failure(
                        String.format("Volume %.3f is below minimum %.3f",
                                lotSize.doubleValue(), minLot.doubleValue()));
            }

            // Check maximum
            BigDecimal maxLot = symbol.getMaxLot() != null ? symbol.getMaxLot() : new BigDecimal("100.00");
            if (lotSize.compareTo(maxLot) > 0) {
                return ValidationResult.failure(
                        String.format("Volume %.3f exceeds maximum %.3f",
                                lotSize.doubleValue(), maxLot.doubleValue()));
            }

            // Check step size
            BigDecimal lotStep = symbol.getLotStep() != null ? symbol.getLotStep() : MICRO_LOT;
            // The step is measured from the minimum, not from zero: with min 0.02 and step 0.05,
            // 0.07 passes and 0.05 fails.
            if (!isOnLotStep(lotSize, minLot, lotStep)) {
                return ValidationResult.failure(
                        String.format("Volume %.3f is not a valid step (step: %.3f)",
                                lotSize.doubleValue(), lotStep.doubleValue()));
            }

            // On success the input is returned as given, not rescaled.
            return ValidationResult.success(lotSize);

        } catch (Exception e) {
            System.err.println("Error validating lot size: " + e.getMessage());
            return ValidationResult.failure("Validation error: " + e.getMessage());
        }
    }

    /**
     * Sanitize lot size - normalize if invalid
     * @param lotSize Lot size
     * @param symbol Symbol
     * @return Normalized lot size
     */
    public static BigDecimal sanitizeLotSize(BigDecimal lotSize, Symbol symbol) {
        // A null lotSize or symbol fails validation and is passed to normalizeLotSize, which then
        // returns MICRO_LOT through its catch.
        ValidationResult result = validateLotSize(lotSize, symbol);
        if (!result.isValid()) {
            return normalizeLotSize(lotSize, symbol);
        }
        return lotSize;
    }

    /**
     * Normalize a lot size to standard format
     * Ensures lot size is properly rounded and within bounds
     */
    public static BigDecimal normalizeLotSize(BigDecimal lotSize, Symbol symbol) {
        // Applies the same defaults as validateLotSize, so both methods agree on bounds for a
        // symbol with missing limits.
        try {
            BigDecimal min = symbol.getMinLot() != null ? symbol.getMinLot() : MICRO_LOT;
            BigDecimal max = symbol.getMaxLot() != null ? symbol.getMaxLot() : new BigDecimal("100.00");
            BigDecimal step = symbol.getLotStep() != null ? symbol.getLotStep() : MICRO_LOT;

            // Clamp to min/max
            BigDecimal clamped = lotSize.max(min).min(max);

            // Align to lot step
            if (step.compareTo(BigDecimal.ZERO) > 0) {
                // Rounds to the nearest step, halves up: min 0.01, step 0.01, input 0.015 gives
                // quotient 1 (0.5 rounds up), result 0.02.
                BigDecimal quotient = clamped.subtract(min)
                        .divide(step, 0, RoundingMode.HALF_UP);
                // Rounding up near the maximum can land one step past it, so that case steps back
                // down by one.
                clamped = min.add(quotient.multiply(step));
                if (clamped.compareTo(max) > 0) {
                    clamped = clamped.subtract(step);
                }
            }

            // Any step finer than 0.001 is rounded away here, so the result can end up off-step.
            return clamped.setScale(VOLUME_SCALE, RoundingMode.HALF_UP);
        } catch (Exception e) {
            System.err.println("Error normalizing lot size: " + e.getMessage());
            // Any failure, including a null argument, returns 0.01 whatever the symbol's minimum.
            return MICRO_LOT;
        }
    }

    /**
     * Check if lot size aligns with lot step
     */
    private static boolean isOnLotStep(BigDecimal lotSize, BigDecimal min, BigDecimal step) {
        try {
            // A zero step means every size is treated as aligned.
            if (step.compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }

            // remainder keeps the dividend's sign, so abs() is needed for sizes below the minimum.
            BigDecimal remainder = lotSize.subtract(min).remainder(step).abs();
            // Tolerance of 0.0001: with step 0.01, a remainder of 0.00005 still counts as aligned.
            return remainder.compareTo(new BigDecimal("0.0001")) < 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Format lot size for display
     */
    public static String formatLotSize(BigDecimal lotSize) {
        // Display goes through double with two decimals, so a nano size of 0.005 shows as "0.01"
        // under HALF_UP.
        return String.format("%.2f", lotSize.doubleValue());
    }

    /**
     * Format lot size with description
     */
    public static String formatLotSizeWithDesc(BigDecimal lotSize) {
        return String.format("%.2f (%s)", lotSize.doubleValue(), getLotSizeDescription(lotSize));
    }

    /**
     * Get description for lot size
     */
    public static String getLotSizeDescription(BigDecimal lotSize) {
        // Bands are checked from largest to smallest; every value under 0.01, including zero and
        // negatives, is "Nano".
        if (lotSize.compareTo(STANDARD_LOT) >= 0) {
            return "Standard";
        } else if (lotSize.compareTo(MINI_LOT) >= 0) {
            return "Mini";
        } else if (lotSize.compareTo(MICRO_LOT) >= 0) {
            return "Micro";
        } else {
            return "Nano";
        }
    }

    /**
     * Check if lot size is standard
     */
    public static boolean isStandardLot(BigDecimal lotSize) {
        return lotSize.compareTo(STANDARD_LOT) >= 0;
    }

    /**
     * Check if lot size is mini
     */
    public static boolean isMiniLot(BigDecimal lotSize) {
        // Lower bound inclusive, upper exclusive, so each value falls in at most one band.
        return lotSize.compareTo(MINI_LOT) >= 0 && lotSize.compareTo(STANDARD_LOT) < 0;
    }

    /**
     * Check if lot size is micro
     */
    public static boolean isMicroLot(BigDecimal lotSize) {
        return lotSize.compareTo(MICRO_LOT) >= 0 && lotSize.compareTo(MINI_LOT) < 0;
    }

    /**
     * Multiply two lot values
     */
    public static BigDecimal multiplyLotSizes(BigDecimal lot1, BigDecimal lot2) {
        return lot1.multiply(lot2);
    }

    /**
     * Divide lot sizes, returning zero for a zero denominator
     */
    public static BigDecimal divideLotSizes(BigDecimal numerator, BigDecimal denominator) {
        // A zero denominator returns zero rather than throwing ArithmeticException.
        if (denominator.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return numerator.divide(denominator, VOLUME_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Validation result container
     */
    public static class ValidationResult {
        private boolean valid;
        private BigDecimal normalizedValue;
        private String errorMessage;

        public ValidationResult(boolean valid, BigDecimal normalizedValue, String errorMessage) {
            this.valid = valid;
            this.normalizedValue = normalizedValue;
            this.errorMessage = errorMessage;
        }

        public static ValidationResult success(BigDecimal value) {
            return new ValidationResult(true, value, null);
        }

        public static ValidationResult failure(String message) {
            return new ValidationResult(false, null, message);
        }

        public boolean isValid() { return valid; }
        public BigDecimal getNormalizedValue() { return normalizedValue; }
        public String getErrorMessage() { return errorMessage; }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public void setNormalizedValue(BigDecimal normalizedValue) {
            this.normalizedValue = normalizedValue;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Get common lot sizes
     */
    public static BigDecimal[] getCommonLotSizes() {
        // A new array on each call, so callers may change it without affecting others.
        return new BigDecimal[]{
                MICRO_LOT,
                new BigDecimal("0.05"),
                MINI_LOT,
                new BigDecimal("0.50"),
                STANDARD_LOT,
                new BigDecimal("5.00"),
                new BigDecimal("10.00"),
                new BigDecimal("50.00"),
                new BigDecimal("100.00")
        };
    }

    /**
     * Get micro lot presets
     */
    public static BigDecimal[] getMicroLotPresets() {
        return new BigDecimal[]{
                new BigDecimal("0.01"),
                new BigDecimal("0.02"),
                new BigDecimal("0.03"),
                new BigDecimal("0.05"),
                new BigDecimal("0.08")
        };
    }

    /**
     * A new array on each call with the mini-lot presets.
     */
    public static BigDecimal[] getMiniLotPresets() {
        return new BigDecimal[]{
                new BigDecimal("0.1"),
                new BigDecimal("0.2"),
                new BigDecimal("0.3"),
                new BigDecimal("0.5"),
                new BigDecimal("0.8")
        };
    }

    /**
     * A new array on each call with the standard-lot presets.
     */
    public static BigDecimal[] getStandardLotPresets() {
        return new BigDecimal[]{
                new BigDecimal("1.0"),
                new BigDecimal("2.0"),
                new BigDecimal("5.0"),
                new BigDecimal("10.0"),
                new BigDecimal("20.0")
        };
    }
}
