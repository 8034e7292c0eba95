/*
 * Holds one news story as JavaFX string properties for table binding. Missing fields are replaced
 * with placeholder text, and the raw publication timestamp is converted once, during construction,
 * into a "yyyy-MM-dd HH:mm" string.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewsItem {

    private final StringProperty headline;
    private final StringProperty description;
    private final StringProperty sourceName;
    private final StringProperty url;
    private final StringProperty publishedAtDisplay;

    public NewsItem(String headline, String description, String sourceName, String url, String publishedAt) {
        this.headline = new SimpleStringProperty(headline != null ? headline : "N/A");
        // The literal text "null" counts as a missing description, as does an empty string; both
        // get the fallback sentence.
        this.description = new SimpleStringProperty(description != null && !description.equals("null") && !description.isEmpty() ? description : "No description available.");
        this.sourceName = new SimpleStringProperty(sourceName != null ? sourceName : "Unknown Source");
        // A missing URL becomes an empty string, so getUrl never returns null.
        this.url = new SimpleStringProperty(url != null ? url : "");
        this.publishedAtDisplay = new SimpleStringProperty(formatDateTime(publishedAt));
    }

    // Getters and Property Getters for TableView bindings
    public String getHeadline() { return headline.get(); }
    public StringProperty headlineProperty() { return headline; }

    public String getDescription() { return description.get(); }
    public StringProperty descriptionProperty() { return description; }

    public String getSourceName() { return sourceName.get(); }
    public StringProperty sourceNameProperty() { return sourceName; }

    public String getUrl() { return url.get(); }
    public StringProperty urlProperty() { return url; }

    public String getPublishedAtDisplay() { return publishedAtDisplay.get(); }
    public StringProperty publishedAtDisplayProperty() { return publishedAtDisplay; }

    private String formatDateTime(String dateTimeString) {
        // The same "null" text check applies here, and such timestamps display as N/A.
        if (dateTimeString == null || dateTimeString.isEmpty() || dateTimeString.equals("null")) {
            return "N/A";
        }
        try {
            // ISO 8601 with zone, e.g. 2023-10-27T10:30:00Z
            ZonedDateTime zdt = ZonedDateTime.parse(dateTimeString);
            // Convert to local timezone and format for display
            return zdt.withZoneSameInstant(ZoneId.systemDefault())
                      .toLocalDateTime()
                      .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeParseException e) {
            // This is logged even when the fallback below succeeds.
            System.err.println("Could not parse date: " + dateTimeString + " - " + e.getMessage());
            // Fallback for unparseable dates
            try {
                // Handles timestamps without a zone, e.g. 2023-10-27T10:30:00, which are shown as
                // given with no conversion to the local zone.
                return LocalDateTime.parse(dateTimeString, DateTimeFormatter.ISO_DATE_TIME)
                                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            } catch (DateTimeParseException ex) {
                // Last resort: at most the first 16 characters, the length of "yyyy-MM-ddTHH:mm",
                // so an ISO-like string keeps its date down to the minute.
                return dateTimeString.length() > 16 ? dateTimeString.substring(0, 16) : dateTimeString;
            }
        }
    }
}
