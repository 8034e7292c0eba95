package com.zalronix.chartdata;

/**
 * Prints a greeting message.
 */
public class HelloWorld {

    /**
     * @param args Command line arguments (not used)
     */
    public static void main(String[] args) {
        // Prints one fixed line; it reads no arguments and shares no state.
        System.out.println("Hello World!");
    }
}
