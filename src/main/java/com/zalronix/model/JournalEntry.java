/*
 * Immutable log record of a timestamp, source and message. The shorter constructors stamp the
 * current local time, and a null, empty or whitespace-only source becomes "System".
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Simple POJO for journal log entries
 */
public class JournalEntry {

    private final LocalDateTime timestamp;
    private final String message;
    private final String source;

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance formats every entry,
     * down to milliseconds.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public JournalEntry(LocalDateTime timestamp, String source, String message) {
        this.timestamp = timestamp;
        this.source = source != null && !source.trim().isEmpty() ? source : "System";
        this.message = message;
    }

    public JournalEntry(String source, String message) {
        // Chains to the main constructor, so a blank source here also becomes "System".
        this(LocalDateTime.now(), source, message);
    }

    public JournalEntry(String message) {
        this(LocalDateTime.now(), "System", message);
    }

    // Getters

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public String getFormattedTimestamp() {
        return timestamp.format(formatter);
    }

    public String getMessage() {
        return message;
    }

    public String getSource() {
        return source;
    }
}
