/*
 * Turns a loosely typed map into a message whose fields are fixed, except for the read flag. A
 * missing sender, subject or content becomes an empty string, while a missing htmlContent stays
 * null. read is true only for a Boolean true under "isRead", and createdAt falls back to the
 * current time when it is absent or can't be parsed.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Map;

/**
 * A broker mailbox message, built from the map MailboxController parses out of
 * MAILBOX_MESSAGES_RESPONSE.
 */
public class MailMessage {
    /**
     * Kept as whatever object the map held.
     */
    private Object id;
    private String sender;
    private String subject;
    private String content;
    private String htmlContent;
    private boolean read;
    private LocalDateTime createdAt;

    public static MailMessage fromMap(Map<String, Object> map) {
        MailMessage m = new MailMessage();
        m.id = map.get("id");
        m.sender = map.get("sender") != null ? map.get("sender").toString() : "";
        m.subject = map.get("subject") != null ? map.get("subject").toString() : "";
        m.content = map.get("content") != null ? map.get("content").toString() : "";
        m.htmlContent = map.get("htmlContent") != null ? map.get("htmlContent").toString() : null;
        // A string "true" or a number counts as unread.
        m.read = Boolean.TRUE.equals(map.get("isRead"));
        m.createdAt = parseTime(map.get("createdAt"));
        return m;
    }

    /**
     * Tries an ISO date-time without offset first, then one with an offset, keeping the clock time
     * as written and dropping the offset.
     */
    private static LocalDateTime parseTime(Object value) {
        if (value == null) return LocalDateTime.now();
        String s = value.toString();
        try {
            return LocalDateTime.parse(s);
        } catch (Exception e) {
            try {
                return OffsetDateTime.parse(s).toLocalDateTime();
            } catch (Exception e2) {
                return LocalDateTime.now();
            }
        }
    }

    public Object getId() { return id; }
    public String getSender() { return sender; }
    public String getSubject() { return subject; }
    public String getContent() { return content; }
    public String getHtmlContent() { return htmlContent; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
