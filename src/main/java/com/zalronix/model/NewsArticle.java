/*
 * Holds a news story's headline, description, source, link and display-ready publication time as
 * JavaFX string properties for binding in UI views. Unlike NewsItem, it stores each value exactly
 * as given, with no defaults for null and no date parsing, so the caller must format
 * publishedAtDisplay.
 */
package com.zalronix.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewsArticle {
    private final StringProperty headline;
    private final StringProperty description;
    private final StringProperty sourceName;
    private final StringProperty url;
    private final StringProperty publishedAtDisplay;

    public NewsArticle(String headline, String description, String sourceName, String url, String publishedAtDisplay) {
        // Null arguments become null property values.
        this.headline = new SimpleStringProperty(headline);
        this.description = new SimpleStringProperty(description);
        this.sourceName = new SimpleStringProperty(sourceName);
        this.url = new SimpleStringProperty(url);
        this.publishedAtDisplay = new SimpleStringProperty(publishedAtDisplay);
    }

    public String getHeadline() { return headline.get(); }
    public String getDescription() { return description.get(); }
    public String getSourceName() { return sourceName.get(); }
    public String getUrl() { return url.get(); }
    public String getPublishedAtDisplay() { return publishedAtDisplay.get(); }

    public StringProperty headlineProperty() { return headline; }
    public StringProperty descriptionProperty() { return description; }
    public StringProperty sourceNameProperty() { return sourceName; }
    public StringProperty urlProperty() { return url; }
    public StringProperty publishedAtDisplayProperty() { return publishedAtDisplay; }
}
