/*
 * Fetches business headlines over HTTP on a background JavaFX Service and shows them in a
 * four-column table, with a hyperlink that opens the article chosen in the table. initialize wires
 * the columns and the selection listener, binds the spinner to the service's running state and
 * starts one fetch. The Task turns the JSON reply into NewsArticle rows, and succeeded() copies
 * them into the list the table observes. Status and error text go into the table's placeholder
 * Label, which the table shows only while it is empty. The link's text doubles as the URL: the
 * selection listener writes it and handleNewsLink reads it back.
 */
package com.zalronix.controller;

import com.zalronix.model.NewsArticle;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsTabController implements Initializable {

    @FXML private TableView<NewsArticle> newsTable;
    @FXML private TableColumn<NewsArticle, String> timeColumn;
    @FXML private TableColumn<NewsArticle, String> sourceColumn;
    @FXML private TableColumn<NewsArticle, String> headlineColumn;
    @FXML private TableColumn<NewsArticle, String> detailsColumn;
    @FXML private Hyperlink newsLink;
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * The table is given this very list in initialize, so setAll on it redraws the rows without
     * calling setItems again.
     */
    private ObservableList<NewsArticle> newsItemsList = FXCollections.observableArrayList();
    private FetchNewsService fetchNewsService;
    /**
     * Optional: while it is null, handleNewsLink falls back to java.awt.Desktop.
     */
    private HostServices hostServices;

    // *** REPLACE WITH YOUR ACTUAL NewsAPI.org API KEY ***
    private final String NEWS_API_KEY = "YOUR_NEWS_API_KEY";
    /**
     * Built once, when the object is constructed, from the API endpoint setting (IntegrationConfig)
     * and the key field. The query asks for up to 50 US business headlines per request.
     */
    private final String NEWS_API_URL = com.zalronix.chart.integration.IntegrationConfig.getInstance().getApiEndpoint()
            + "/api/news/top-headlines?country=us&category=business&pageSize=50&apiKey=" + NEWS_API_KEY;
    // You can change country, category, pageSize, etc. for broader or more specific news.

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // PropertyValueFactory finds values by property name, so each string must match a getter
        // or property method on NewsArticle; a name that matches nothing gives blank cells, not an
        // exception.
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("publishedAtDisplay"));
        sourceColumn.setCellValueFactory(new PropertyValueFactory<>("sourceName"));
        headlineColumn.setCellValueFactory(new PropertyValueFactory<>("headline"));
        detailsColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        newsTable.setItems(newsItemsList);

        // The link is shown only for an article with a non-empty URL; clearing the selection
        // restores the default text, which handleNewsLink treats as having nothing to open.
        newsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            if (newSelection != null) {
                newsLink.setText(newSelection.getUrl());
                newsLink.setVisible(newSelection.getUrl() != null && !newSelection.getUrl().isEmpty());
            } else {
                newsLink.setText("Read full article..."); // Reset text if no selection
                newsLink.setVisible(false);
            }
        });
        newsLink.setVisible(false);

        fetchNewsService = new FetchNewsService();
        if (loadingIndicator != null && fetchNewsService != null) {
            // The binding makes the indicator visible exactly while the service runs, so its
            // visibility must not be set by hand anywhere else; the null check skips the binding
            // when the FXML has no indicator.
            loadingIndicator.visibleProperty().bind(fetchNewsService.runningProperty());
        }
        // start() needs the service in its READY state; it is called once here, so each controller
        // loads the news a single time.
        fetchNewsService.start();
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Fills the table from a list the caller supplies; the work is posted with Platform.runLater,
     * so any thread may call it. A null list leaves the rows as they were and shows an error
     * placeholder, and an empty list clears the rows.
     */
    public void displayArticles(List<NewsArticle> articles) {
        Platform.runLater(() -> {
            if (articles != null) {
                newsItemsList.setAll(articles);
                System.out.println("News fetched successfully and displayed. Items: " + newsItemsList.size());
                if (newsItemsList.isEmpty()) {
                    if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news articles returned or data could not be parsed correctly.");
                    }
                } else {
                    // The placeholder is hidden while rows exist, so this text only appears if the
                    // list is emptied later.
                    if (newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news items to display."); // Default placeholder if not empty
                    }
                }
            } else {
                System.err.println("Articles list passed to displayArticles is null.");
                if (newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder()).setText("Error: News data could not be retrieved.");
                }
            }
        });
    }

    @FXML
    private void handleNewsLink() {
        // The default text is excluded because it is not a URL and would make browse or
        // showDocument fail.
        if (newsLink.getText() != null && !newsLink.getText().isEmpty() && !newsLink.getText().equals("Read full article...")) {
            if (hostServices != null) {
                hostServices.showDocument(newsLink.getText());
            } else {
                try {
                    if (Desktop.isDesktopSupported()) {
                        // new URI throws URISyntaxException on a malformed address; the catch
                        // below shows that message in the placeholder.
                        Desktop.getDesktop().browse(new URI(newsLink.getText()));
                    } else {
                        System.err.println("java.awt.Desktop is not supported on this platform.");
                        updateMessageUIThreadMain("Cannot open link: Desktop operations not supported.");
                    }
                } catch (Exception e) {
                    System.err.println("Failed to open link using java.awt.Desktop: " + e.getMessage());
                    updateMessageUIThreadMain("Could not open link: " + newsLink.getText() + "\nError: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Posts the message to the FX thread; with no Label placeholder the message is dropped.
     */
    private void updateMessageUIThreadMain(String message) {
        Platform.runLater(() -> {
            if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                ((Label) newsTable.getPlaceholder()).setText(message);
            }
        });
    }

    /**
     * Each start() builds a fresh Task through createTask; succeeded() and failed() are called on
     * the FX thread after the Task ends.
     */
    private class FetchNewsService extends Service<ObservableList<NewsArticle>> {

        @Override
        protected Task<ObservableList<NewsArticle>> createTask() {
            return new Task<ObservableList<NewsArticle>>() {
                @Override
                protected ObservableList<NewsArticle> call() throws Exception {
                    // call() runs off the FX thread, so every UI message from inside it goes
                    // through the runLater helper.
                    updateMessageUIThreadNested("Fetching news...");
                    // The API key is masked so it does not end up in the log
                    System.out.println("Fetching news from: " + NEWS_API_URL.replace(NEWS_API_KEY, "***"));
                    ObservableList<NewsArticle> fetchedArticles = FXCollections.observableArrayList();
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(NEWS_API_URL);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("User-Agent", "ZalroNixApp/1.0");
                        // Timeouts are in milliseconds; exceeding either throws
                        // SocketTimeoutException, which the outer catch rethrows so the service
                        // ends in failed().
                        connection.setConnectTimeout(10000); // 10 seconds
                        connection.setReadTimeout(15000);   // 15 seconds

                        // getResponseCode sends the request and waits for the status line.
                        int responseCode = connection.getResponseCode();
                        System.out.println("NewsAPI Response Code: " + responseCode);

                        // Any status other than 200, including other 2xx codes, counts as a
                        // failure.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            StringBuilder errorResponse = new StringBuilder();
                            // Try to read error stream for more details
                            if (connection.getErrorStream() != null) {
                                // The error body is read with the platform default charset, unlike
                                // the UTF-8 used for the success body below.
                                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                                    String errorLine;
                                    while ((errorLine = errorReader.readLine()) != null) {
                                        errorResponse.append(errorLine);
                                    }
                                }
                            }
                            String errMsg = "Failed to fetch news. HTTP Error: " + responseCode + ". Details: " + errorResponse.toString();
                            System.err.println(errMsg);
                            updateMessageUIThreadNested(errMsg);
                            // This IOException lands in the outer catch, which logs it again,
                            // posts "Error fetching news: ..." and rethrows; failed() then posts
                            // "Failed to load news: ...", and as runLater runs in order that last
                            // text is what remains.
                            throw new IOException(errMsg);
                        }

                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                            StringBuilder responseBuilder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // readLine strips line breaks, which JSON parsing does not need.
                                responseBuilder.append(line);
                            }

                            JSONObject jsonResponse = new JSONObject(responseBuilder.toString());
                            // A reply whose status is anything but "ok", or is missing, only logs
                            // and posts the API error; call() still returns an empty list, so the
                            // Task succeeds.
                            if ("ok".equals(jsonResponse.optString("status"))) {
                                JSONArray articlesArray = jsonResponse.optJSONArray("articles");
                                if (articlesArray != null) {
                                    for (int i = 0; i < articlesArray.length(); i++) {
                                        JSONObject articleJson = articlesArray.getJSONObject(i);
                                        // optString returns the given default when the key is
                                        // missing or holds JSON null.
                                        String headline = articleJson.optString("title", "No Title");
                                        String description = articleJson.optString("description", "");
                                        String articleUrl = articleJson.optString("url", "");
                                        String publishedAtRaw = articleJson.optString("publishedAt", "");
                                        // Articles without a source object get the same fallback
                                        // name as a source object without a name.
                                        String sourceName = articleJson.optJSONObject("source") != null ?
                                                articleJson.getJSONObject("source").optString("name", "Unknown Source") :
                                                "Unknown Source";

                                        // If parsing fails, the raw text is shown unchanged; an
                                        // empty publishedAt fails to parse and shows as an empty
                                        // cell.
                                        String publishedAtDisplay = publishedAtRaw;
                                        try {
                                            // Attempt to parse and reformat the date
                                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(publishedAtRaw);
                                            // The time is formatted in the zone carried by the
                                            // string, so a timestamp ending in Z is shown in UTC,
                                            // not local time.
                                            publishedAtDisplay = zonedDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                                        } catch (Exception dateEx) {
                                            System.err.println("Failed to parse date: " + publishedAtRaw + " - " + dateEx.getMessage());
                                        }

                                        // Constructor order is headline, description, source name,
                                        // URL, display time.
                                        fetchedArticles.add(new NewsArticle(headline, description, sourceName, articleUrl, publishedAtDisplay));
                                    }
                                }
                            } else {
                                String apiErrorMsg = "NewsAPI error: Status: " + jsonResponse.optString("status") +
                                        ", Code: " + jsonResponse.optString("code") +
                                        ", Message: " + jsonResponse.optString("message", "Unknown API error.");
                                System.err.println(apiErrorMsg);
                                updateMessageUIThreadNested(apiErrorMsg);
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("Exception during news fetch: " + e.getMessage());
                        e.printStackTrace();
                        updateMessageUIThreadNested("Error fetching news: " + e.getMessage());
                        // Rethrowing moves the Task to FAILED, so fetchedArticles is discarded and
                        // getValue() stays null.
                        throw e; // Re-throw to mark task as failed
                    } finally {
                        if (connection != null) {
                            // disconnect runs on the success, HTTP-error and exception paths
                            // alike.
                            connection.disconnect();
                        }
                    }
                    return fetchedArticles;
                }
            };
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            // getValue() is the list call() returned.
            ObservableList<NewsArticle> articles = getValue();
            if (articles != null) {
                newsItemsList.setAll(articles);
                System.out.println("News fetched successfully. Items: " + newsItemsList.size());
                if (newsItemsList.isEmpty()) {
                    String currentText = (newsTable != null && newsTable.getPlaceholder() instanceof Label)
                            ? ((Label) newsTable.getPlaceholder()).getText()
                            : "";
                    // A placeholder that already starts with the missing-key notice is left alone
                    // so that notice is not replaced; when the placeholder is not a Label,
                    // currentText is empty and the message is posted anyway.
                    if (!currentText.startsWith("API Key for NewsAPI.org is missing")) {
                        updateMessageUIThreadNested("No news articles returned or data could not be parsed correctly.");
                    }
                } else {
                    // This runs on the FX thread, so the placeholder is set directly rather than
                    // through runLater.
                    if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                        ((Label) newsTable.getPlaceholder()).setText("No news items to display.");
                    }
                }
            } else {
                System.err.println("FetchNewsService succeeded but returned null value.");
                updateMessageUIThreadNested("An unexpected error occurred (service returned null).");
            }
        }

        @Override
        protected void failed() {
            super.failed();
            // getException() is the throwable that ended call(), such as the IOException carrying
            // the HTTP status and error body.
            Throwable exception = getException();
            System.err.println("Failed to fetch news (FetchNewsService.failed):");
            if (exception != null) {
                exception.printStackTrace();
                updateMessageUIThreadNested("Failed to load news: " + exception.getMessage());
            } else {
                updateMessageUIThreadNested("Failed to load news due to an unknown error in the service.");
            }
        }

        /**
         * Called both from call() on the worker thread and from the FX-thread callbacks; runLater
         * makes the update safe from either.
         */
        private void updateMessageUIThreadNested(String message) {
            Platform.runLater(() -> {
                if (newsTable != null && newsTable.getPlaceholder() instanceof Label) {
                    ((Label) newsTable.getPlaceholder()).setText(message);
                }
            });
        }
    }
}
