package com.zalronix.chartdata;

/**
 * Receives IntegrityGuard's first failed startup check and stops the program with its reason,
 * before anything else of the program runs.
 */
public final class SecurityEnforcer {

    /** Exit status of a program stopped by the integrity check. */
    public static final int EXIT_CODE = 3;

    private SecurityEnforcer() {
    }

    public static void onViolation(String reason) {
        System.err.println("Integrity check failed: " + reason);
        System.err.flush();
        Runtime.getRuntime().halt(EXIT_CODE);
    }
}
