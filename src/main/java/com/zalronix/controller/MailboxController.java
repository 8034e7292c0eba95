/*
 * Drives a JavaFX mailbox screen for one account. It asks the IntegrationClient returned by
 * getInstance for the account's messages, takes text replies through a registered handler and
 * parses them by hand-written string scanning instead of a JSON library. The FXML loader calls
 * initialize first, which wires the list and builds the handler; setAccountNumber must come next,
 * because it registers that handler and sends the first request. Replies are dispatched by their
 * type onto the FX thread, where the message list is replaced and the unread count is recomputed
 * and pushed to the badge and to static listeners. Message bodies are reduced to escaped plain
 * text and shown either as one paragraph or rebuilt into account-detail tables.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.model.MailMessage;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

public class MailboxController {

    /**
     * Static, so one callback is shared by every controller instance and the last setter wins;
     * while it is null, new-message notifications only trigger a reload.
     */
    private static Runnable onNewMessageCallback;
    /**
     * Receives the unread total after each local recount; it is not called when the server sends
     * an UNREAD_COUNT_RESPONSE.
     */
    private static java.util.function.Consumer<Long> onUnreadCountChangeCallback;

    @FXML private ListView<MailMessage> messagesListView;
    @FXML private VBox messageDetailsBox;
    @FXML private Label messageFromLabel;
    @FXML private Label messageSubjectLabel;
    @FXML private Label messageDateLabel;
    /**
     * Despite being a WebView, this shows the message body; its engine is loaded with the HTML
     * built by formatHtmlContent, or with an empty string when nothing is selected.
     */
    @FXML private WebView messageContentLabel;
    @FXML private VBox noMessageSelectedBox;
    /**
     * Checked for null in updateUnreadBadge, so the layout may leave this label out.
     */
    @FXML private Label unreadCountLabel;
    @FXML private Button refreshButton;
    @FXML private Button markAllReadButton;
    @FXML private Button deleteButton;

    public static void setOnNewMessageCallback(Runnable callback) {
        onNewMessageCallback = callback;
    }

    /**
     * Set callback for when unread count changes.
     */
    public static void setOnUnreadCountChangeCallback(java.util.function.Consumer<Long> callback) {
        onUnreadCountChangeCallback = callback;
    }

    /**
     * Bound to the list view in setupListView, so every add, remove or clear here redraws the
     * list; changes are made on the FX thread through Platform.runLater.
     */
    private final ObservableList<MailMessage> mailMessages = FXCollections.observableArrayList();
    /**
     * Stays null until setAccountNumber; loadMessages and handleMarkAllRead return early while it
     * is null, which also keeps a null out of Map.of, since Map.of rejects null values.
     */
    private String currentAccountNumber;
    /**
     * Built in setupMessageHandler and null before initialize has run, so setAccountNumber must
     * not be called earlier.
     */
    private java.util.function.Consumer<String> messageHandler;
    /**
     * Written both by the local recount in updateUnreadCount and by a server count in
     * handleUnreadCountResponse, whichever ran last.
     */
    private long unreadCount = 0;

    /**
     * Full format for the detail pane, with year and 24-hour time.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Compact list format: month abbreviation, two-digit day and 24-hour time, with no year.
     */
    private static final DateTimeFormatter SHORT_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("MMM dd, HH:mm");

    /**
     * The list must be configured before the empty-state panel is shown, and the handler must
     * exist before any account is set.
     */
    @FXML
    public void initialize() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📬 MailboxController v3.0 - Initialized");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        setupListView();
        setupMessageHandler();
        showNoMessageSelected();
    }

    /**
     * Binds the list to mailMessages, draws each row from a message's read and selection state,
     * and opens and marks read whichever message is selected.
     */
    private void setupListView() {
        messagesListView.setItems(mailMessages);

        // ListView reuses cells, so updateItem rebuilds the whole row each time instead of
        // patching an older one.
        messagesListView.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(MailMessage message, boolean empty) {
                super.updateItem(message, empty);

                // A reused cell can arrive empty after holding a message, so text, graphic and
                // style are cleared here or the old row would stay visible.
                if (empty || message == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("-fx-background-color: transparent;");
                } else {
                    // Compares by identity, so a row counts as selected only when it holds the
                    // very object the selection model has.
                    boolean isSelected = messagesListView.getSelectionModel().getSelectedItem() == message;
                    boolean isUnread = !message.isRead();

                    // Compact list style
                    HBox row = new HBox(6);
                    row.setAlignment(Pos.CENTER_LEFT);
                    // Background precedence is selected, then unread, then transparent; a selected
                    // unread row gets the selection colour.
                    row.setStyle("-fx-padding: 4 8; -fx-background-color: " +
                            (isSelected ? "#D6E4F0" : isUnread ? "#EDF2FA" : "transparent") +
                            "; -fx-border-color: transparent transparent #E8EAED transparent; -fx-border-width: 0 0 1 0;");

                    // Left: envelope icon, highlighted for unread
                    Label icon = new Label(isUnread ? "✉" : "✉");
                    icon.setStyle("-fx-text-fill: " + (isUnread ? "#2C5282" : "#B0B0B0") + "; -fx-font-size: 13px;");

                    // Middle: Subject (bold for unread)
                    Label subjectLabel = new Label(message.getSubject());
                    // Unread subjects are bold and darker; the font size and family stay the same
                    // for read and unread rows.
                    subjectLabel.setStyle("-fx-text-fill: " + (isUnread ? "#1a202c" : "#5F6368") + "; -fx-font-family: 'Tahoma'; -fx-font-size: 12px; -fx-font-weight: " + (isUnread ? "bold" : "normal") + ";");
                    // The unbounded max width together with Hgrow ALWAYS lets the subject take all
                    // spare width, pushing sender and date to the right edge.
                    subjectLabel.setMaxWidth(Double.MAX_VALUE);
                    HBox.setHgrow(subjectLabel, Priority.ALWAYS);
                    // Only ever set to right-to-left; a fresh label is built on every update, so
                    // read rows never keep an older orientation.
                    if (isRtlText(message.getSubject())) {
                        subjectLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    }

                    // Right: Sender + date (compact)
                    Label senderLabel = new Label(message.getSender());
                    senderLabel.setStyle("-fx-text-fill: #5F6368; -fx-font-size: 11px;");
                    // Minimum widths of 90 and 85 stop a long subject from squeezing sender and
                    // date to nothing.
                    senderLabel.setMinWidth(90);

                    // A null creation time would throw here while the cell is being drawn, so
                    // every MailMessage must carry one.
                    Label dateLabel = new Label(message.getCreatedAt().format(SHORT_DATE_FORMATTER));
                    dateLabel.setStyle("-fx-text-fill: #5F6368; -fx-font-size: 11px;");
                    dateLabel.setMinWidth(85);

                    row.getChildren().addAll(icon, subjectLabel, senderLabel, dateLabel);

                    // The HBox replaces the cell text entirely, so text is set to null to avoid
                    // showing the message's toString beside it.
                    setGraphic(row);
                    setText(null);
                    setStyle("-fx-background-color: transparent; -fx-padding: 0;");
                }
            }
        });

        // When the selection changes, the message is shown and, if unread, marked read; a null new
        // value, such as after the list is cleared, changes nothing in the detail pane.
        messagesListView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldVal, newVal) -> {
                    if (newVal != null) {
                        displayMessage(newVal);
                        if (!newVal.isRead()) {
                            markMessageAsRead(newVal);
                        }
                    }
                    // Refresh to update selection highlighting
                    messagesListView.refresh();
                }
        );

        System.out.println("✅ ListView configured");
    }

    /**
     * The handler may be called from a thread other than the FX thread, so each payload is handed
     * to Platform.runLater before any UI state is touched.
     */
    private void setupMessageHandler() {
        messageHandler = message -> {
            Platform.runLater(() -> {
                try {
                    // Exceptions thrown during dispatch are caught and logged, so one bad payload
                    // does not end the handler.
                    handleWebSocketMessage(message);
                } catch (Exception e) {
                    System.err.println("❌ Error handling message: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        };

        System.out.println("✅ Message handler ready");
    }

    /**
     * Must run after initialize; it stores the account, registers the handler built there and
     * requests the first batch of messages.
     */
    public void setAccountNumber(String accountNumber) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📬 Mailbox: Setting account number: " + accountNumber);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Stored before loadMessages, which returns early while the account number is null.
        this.currentAccountNumber = accountNumber;

        IntegrationClient.getInstance().registerMailboxMessageHandler(messageHandler);

        loadMessages();
    }

    /**
     * Only sends the request; the list is filled later, when a MAILBOX_MESSAGES_RESPONSE reaches
     * the handler.
     */
    public void loadMessages() {
        if (currentAccountNumber == null) {
            System.out.println("⚠️ No account number set");
            return;
        }

        System.out.println("📤 Requesting messages for account: " + currentAccountNumber);

        IntegrationClient.getInstance().sendMessage(Map.of(
                "type", "GET_MAILBOX_MESSAGES",
                "accountNumber", currentAccountNumber
        ));
    }

    /**
     * Matches the exact substring with no space after the colon, so a payload written as "type":
     * "..." matches nothing, and unknown types are ignored.
     */
    private void handleWebSocketMessage(String message) {
        if (message.contains("\"type\":\"MAILBOX_MESSAGES_RESPONSE\"")) {
            handleMessagesResponse(message);
        } else if (message.contains("\"type\":\"NEW_MESSAGE_NOTIFICATION\"")) {
            handleNewMessageNotification(message);
        } else if (message.contains("\"type\":\"UNREAD_COUNT_RESPONSE\"")) {
            handleUnreadCountResponse(message);
        }
    }

    /**
     * Parses the payload first, then swaps the list contents on the FX thread and recounts unread
     * messages from the new contents.
     */
    private void handleMessagesResponse(String message) {
        System.out.println("📨 Received MAILBOX_MESSAGES_RESPONSE");

        try {
            // parseMessagesList catches its own errors and returns whatever it parsed so far,
            // possibly an empty list, which then clears the mailbox.
            List<Map<String, Object>> messages = parseMessagesList(message);

            Platform.runLater(() -> {
                // Clears before adding, so the list always mirrors the latest server reply instead
                // of gaining duplicates.
                mailMessages.clear();

                for (Map<String, Object> msgData : messages) {
                    MailMessage mailMessage = MailMessage.fromMap(msgData);
                    mailMessages.add(mailMessage);
                }

                updateUnreadCount();

                System.out.println("✅ Loaded " + mailMessages.size() + " messages");
            });

        } catch (Exception e) {
            System.err.println("❌ Error parsing messages: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads nothing from the payload; it fires the new-message callback and then reloads the whole
     * mailbox, so the new item arrives through the normal messages response.
     */
    private void handleNewMessageNotification(String message) {
        System.out.println("📨 New message notification received!");

        Platform.runLater(() -> {
            notifyNewMessage();
            loadMessages();
            System.out.println("✅ Mailbox refresh triggered by new message notification");
        });
    }

    /**
     * A server-side count replaces the local value and updates only the badge; the next local
     * recount overwrites it again.
     */
    private void handleUnreadCountResponse(String message) {
        try {
            // parseUnreadCount returns 0 on a missing key or a bad number, so a malformed reply
            // hides the badge rather than throwing.
            long count = parseUnreadCount(message);

            Platform.runLater(() -> {
                this.unreadCount = count;
                updateUnreadBadge();
            });

        } catch (Exception e) {
            System.err.println("❌ Error parsing unread count: " + e.getMessage());
        }
    }

    /**
     * Switches the pane to detail mode, fills the header labels, then renders the body in the
     * WebView.
     */
    private void displayMessage(MailMessage message) {
        if (message == null) {
            showNoMessageSelected();
            return;
        }

        // Each pane gets both visible and managed, so a hidden box also gives up its space in the
        // layout.
        messageDetailsBox.setVisible(true);
        messageDetailsBox.setManaged(true);
        messageContentLabel.setVisible(true);
        messageContentLabel.setManaged(true);
        noMessageSelectedBox.setVisible(false);
        noMessageSelectedBox.setManaged(false);

        messageFromLabel.setText(message.getSender());
        messageSubjectLabel.setText(message.getSubject());
        messageDateLabel.setText(message.getCreatedAt().format(DATE_TIME_FORMATTER));

        // Orientation and style are set in both branches because these labels are reused across
        // messages; without the else, an RTL subject would leave later subjects right-to-left.
        if (isRtlText(message.getSubject())) {
            messageSubjectLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            messageSubjectLabel.setStyle("-fx-font-family: 'Tahoma';");
        } else {
            messageSubjectLabel.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            messageSubjectLabel.setStyle("");
        }

        String htmlContent = message.getHtmlContent();

        // Falls back to plain content when the HTML body is null, empty or the literal text
        // "null".
        if (htmlContent == null || htmlContent.isEmpty() || "null".equals(htmlContent)) {
            htmlContent = message.getContent();
        }

        // The fallback content may itself be the text "null"; it is turned into a real null so
        // formatHtmlContent renders an empty body.
        if ("null".equals(htmlContent)) {
            htmlContent = null;
        }

        String formattedHtml = formatHtmlContent(htmlContent);
        messageContentLabel.getEngine().loadContent(formattedHtml);

        System.out.println("📖 Displaying message: " + message.getSubject());
    }

    /**
     * Shows the placeholder and loads an empty page, so the previous body does not reappear when
     * the pane is shown again.
     */
    private void showNoMessageSelected() {
        messageDetailsBox.setVisible(false);
        messageDetailsBox.setManaged(false);
        messageContentLabel.setVisible(false);
        messageContentLabel.setManaged(false);
        noMessageSelectedBox.setVisible(true);
        noMessageSelectedBox.setManaged(true);
        messageContentLabel.getEngine().loadContent("");
    }

    /**
     * Wraps a fragment in a full UTF-8 page with a shared stylesheet; a fragment that contains a
     * table or div is inserted as it is, anything else goes inside a paragraph.
     */
    private String wrapInHtml(String content) {
        boolean isRichContent = content != null && (content.contains("<table") || content.contains("<div"));
        // One right-to-left character anywhere in the fragment is enough to set lang to ar and dir
        // to rtl; otherwise dir is auto so the browser decides per paragraph.
        boolean isRtl = isRtlText(content);

        // Set language and direction for proper RTL support
        String dir = isRtl ? "rtl" : "auto";
        String lang = isRtl ? "ar" : "en";

        return "<!DOCTYPE html>" +
                "<html lang='" + lang + "' dir='" + dir + "'>" +
                "<head>" +
                "<meta charset='UTF-8'>" +
                "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                "<style>" +
                "* { margin: 0; padding: 0; box-sizing: border-box; }" +
                "body {" +
                "   font-family: 'Arial', 'Tahoma', sans-serif;" +
                "   background: #F8F9FA;" +
                "   padding: 15px;" +
                "   color: #2D3748;" +
                "   font-size: 14px;" +
                "   line-height: 1.8;" +
                "   direction: " + dir + "; }" +
                ".message-header {" +
                "   background: white;" +
                "   padding: 12px 15px;" +
                "   border-radius: 6px;" +
                "   margin-bottom: 15px;" +
                "   box-shadow: 0 1px 3px rgba(0,0,0,0.1);" +
                "   line-height: 1.5; }" +
                ".section-title {" +
                "   font-size: 14px;" +
                "   font-weight: 600;" +
                "   color: #2C5282;" +
                "   margin: 15px 0 8px 0;" +
                "   padding-bottom: 4px;" +
                "   border-bottom: 2px solid #2C5282; }" +
                "table {" +
                "   width: 100%;" +
                "   border-collapse: collapse;" +
                "   background: white;" +
                "   border-radius: 6px;" +
                "   overflow: hidden;" +
                "   box-shadow: 0 1px 3px rgba(0,0,0,0.1);" +
                "   margin-bottom: 15px; }" +
                "tr {" +
                "   border-bottom: 1px solid #E8EAED; }" +
                "tr:last-child {" +
                "   border-bottom: none; }" +
                "td {" +
                "   padding: 10px 15px; }" +
                "td:first-child {" +
                "   font-weight: 600;" +
                "   color: #5F6368;" +
                "   width: 140px;" +
                "   background: #F8F9FA; }" +
                "td:last-child {" +
                "   color: #202124;" +
                "   font-weight: 500; }" +
                ".credentials-table td:first-child {" +
                "   background: #FFF8E5; }" +
                ".warning {" +
                "   background: #FFF8E5;" +
                "   padding: 10px 12px;" +
                "   border-radius: 4px;" +
                "   border-left: 3px solid #FFA000;" +
                "   font-size: 12px;" +
                "   color: #856404; }" +
                "</style>" +
                "</head>" +
                "<body>" +
                (isRichContent ? content : "<p dir='" + dir + "'>" + (content != null ? content : "") + "</p>") +
                "</body>" +
                "</html>";
    }

    /**
     * Reduces the body to plain text: it removes style and script blocks with their content, then
     * every other tag, decodes five named entities, drops numeric entities, several symbol ranges
     * and any {...} run, and collapses whitespace. For example, "Hi {name}, &lt;b&gt;" becomes "Hi
     * , <b>", and the escape that follows turns the angle brackets back into entities so the
     * WebView shows them literally.
     */
    private String formatHtmlContent(String rawContent) {
        // Null or empty input still yields a complete styled page with an empty body.
        if (rawContent == null || rawContent.isEmpty()) {
            return wrapInHtml("");
        }

        // Clean up text content - remove all HTML tags and symbols
        String cleanContent = rawContent
                .replaceAll("(?is)<style[^>]*>.*?</style>", "")  // Remove style tags with content
                .replaceAll("(?is)<script[^>]*>.*?</script>", "") // Remove script tags
                .replaceAll("<[^>]*>", "")                       // Remove all other HTML tags
                .replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", "&")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&#\\d+;", "")                       // Remove numeric HTML entities
                .replaceAll("[\\u2600-\\u27BF]", "")             // Remove emojis (misc symbols)
                .replaceAll("[\\uD800-\\uDFFF]", "")             // Remove surrogate pairs (emojis)
                .replaceAll("\\uFFFD", "")                        // Remove replacement character
                .replaceAll("[◆▶◀►◄●○■□▪▫⚠️🔐📊🎉✓❌✅]", "")    // Remove specific symbols
                .replaceAll("\uFFFD+", "")                        // Remove consecutive replacement chars
                .replaceAll("\\{[^}]*\\}", "")                   // Remove any remaining {...} content
                .replaceAll("\\s+", " ")                           // Collapse whitespace
                .trim();

        // Escape markup so message text cannot inject HTML into the WebView
        cleanContent = cleanContent.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        // Only format with account details if it's specifically about account/login
        if (!cleanContent.contains("Account Number") && !cleanContent.contains("Login ID")) {
            // All other content is displayed as plain text
            String safeContent = "<p dir='auto' style='unicode-bidi: plaintext; white-space: pre-wrap;'>" + cleanContent + "</p>";
            // Case-sensitive check: only text that contains "Account Number" or "Login ID" gets
            // tables, and everything else is shown as one paragraph with white-space pre-wrap and
            // per-paragraph direction.
            return wrapInHtml(safeContent);
        }

        System.out.println("📧 Formatting account details message");

        // Takes the already escaped text, so the table cells built from it carry no live markup.
        return wrapInHtml(createAccountDetailsHtml(cleanContent));
    }

    /**
     * Rebuilds account-style text as a header, an always-present details table, an optional
     * credentials table and an optional fixed warning; each value comes from extractFieldValue.
     */
    private String createAccountDetailsHtml(String cleanContent) {
        StringBuilder formatted = new StringBuilder();

        // Extract message header (text before the first "Account Number")
        String header = "";
        int accountDetailsIdx = cleanContent.indexOf("Account Number");
        // A header exists only when "Account Number" comes after some text; when it comes first,
        // the index is 0 and no header is taken.
        if (accountDetailsIdx > 0) {
            header = cleanContent.substring(0, accountDetailsIdx).trim();
            // Clean up header - remove any labels like "Account Details" or "Login Credentials"
            header = header.replaceAll("Account Details", "").replaceAll("Login Credentials", "").replaceAll("\uFFFD+", "").trim();
        }

        // A header of 10 characters or fewer is dropped, so a short leftover such as "Welcome" is
        // not shown while "Welcome to your new account." (28 characters) is.
        if (!header.isEmpty() && header.length() > 10) {  // Only show header if it has meaningful content
            formatted.append("<div class='message-header'>").append(header).append("</div>");
        }

        // Account Details Section
        formatted.append("<div class='section-title'>Account Details</div>");
        formatted.append("<table>");

        // Fixed order of table rows; a field with no extracted value is left out, so the table can
        // end up with no rows while its title still shows.
        String[] detailFields = {"Account Number", "Login ID", "Type", "Currency", "Leverage", "Balance"};

        System.out.println("🔍 Extracting fields:");
        for (String field : detailFields) {
            String value = extractFieldValue(cleanContent, field);
            System.out.println("  " + field + " = " + value);
            if (value != null && !value.isEmpty()) {
                formatted.append("<tr>")
                        .append("<td>").append(field).append("</td>")
                        .append("<td>").append(value).append("</td>")
                        .append("</tr>");
            }
        }

        formatted.append("</table>");

        // Login Credentials Section (for passwords)
        if (cleanContent.contains("Trading Password") || cleanContent.contains("Investor Password")) {
            // This section appears only when one of the two password labels occurs in the text,
            // and each row still needs a non-empty value.
            formatted.append("<div class='section-title'>Login Credentials</div>");
            formatted.append("<table class='credentials-table'>");

            String[] passwordFields = {"Trading Password", "Investor Password"};
            for (String field : passwordFields) {
                String value = extractFieldValue(cleanContent, field);
                if (value != null && !value.isEmpty()) {
                    formatted.append("<tr>")
                            .append("<td>").append(field).append("</td>")
                            .append("<td>").append(value).append("</td>")
                            .append("</tr>");
                }
            }

            formatted.append("</table>");
        }

        // Security Notice
        if (cleanContent.contains("credentials safe") || cleanContent.contains("Keep these")) {
            // The warning text is fixed and not copied from the message; the message only has to
            // contain one of the two trigger phrases.
            formatted.append("<div class='warning'>")
                    .append("<strong>Important:</strong> Keep these credentials safe and do not share them.")
                    .append("</div>");
        }

        return formatted.toString();
    }

    /**
     * Takes the text between "Field:" and the nearest following known label, "Login Credentials",
     * "Keep these" or the end of the text. For "Account Number: 123 Login ID: 456", the field
     * "Account Number" yields "123".
     */
    private String extractFieldValue(String content, String fieldName) {
        // Pattern with explicit whitespace matching (\s includes spaces, tabs, newlines)
        // Stop at next field or end of content
        String pattern = fieldName + ":([\\s\\S]*?)(?=Account Number:|Login ID:|Type:|Currency:|Leverage:|Balance:|Trading Password:|Investor Password:|Login Credentials|Keep these|$)";
        // The field name is put into the regex as is, which works because every name passed here
        // is plain letters and spaces.
        Matcher matcher = Pattern.compile(pattern).matcher(content);

        // Only the first occurrence of the label is used, so a field repeated later in the text is
        // ignored.
        if (matcher.find()) {
            String value = matcher.group(1).trim();
            // Remove any remaining special characters and collapse whitespace
            value = value.replaceAll("[◆▶◀►◄●○■□▪▫]", "")
                         .replaceAll("\uFFFD+", "")
                         .replaceAll("\\s+", " ")  // Collapse multiple whitespace to single space
                         .trim();

            System.out.println("    Extracted '" + fieldName + "' = '" + value + "'");

            // Don't return empty string if value is just whitespace
            return value.isEmpty() ? null : value;
        }
        System.out.println("    Field '" + fieldName + "' NOT FOUND");
        return null;
    }

    @FXML
    private void handleRefresh() {
        System.out.println("🔄 Refresh button clicked");
        // Same path as the initial load: a request now, the list update when the response arrives.
        loadMessages();
    }

    @FXML
    private void handleMarkAllRead() {
        System.out.println("✓ Mark all read clicked");

        // Without an account number there is nothing to send, and Map.of would reject the null
        // value.
        if (currentAccountNumber == null) return;

        IntegrationClient.getInstance().sendMessage(Map.of(
                "type", "MARK_ALL_MESSAGES_READ",
                "accountNumber", currentAccountNumber
        ));

        // Marks every loaded message read locally without waiting for a server reply, then
        // restyles the rows and recounts, which sends 0 to the badge and the listener.
        Platform.runLater(() -> {
            for (MailMessage msg : mailMessages) {
                msg.setRead(true);
            }
            messagesListView.refresh();
            updateUnreadCount();
        });
    }

    @FXML
    private void handleDelete() {
        // The selected item is captured before the list changes, so the runLater below removes
        // exactly this object.
        MailMessage selected = messagesListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            // showAlert blocks with showAndWait until the user closes the dialog.
            showAlert("Please select a message to delete");
            return;
        }

        System.out.println("🗑 Delete message: " + selected.getId());

        IntegrationClient.getInstance().sendMessage(Map.of(
                "type", "DELETE_MESSAGE",
                "messageId", selected.getId()
        ));

        // Removes the message locally right after sending the request and resets the detail pane,
        // since the removed item's body would otherwise stay on screen.
        Platform.runLater(() -> {
            mailMessages.remove(selected);
            updateUnreadCount();
            showNoMessageSelected();
        });
    }

    private void markMessageAsRead(MailMessage message) {
        // Guards against sending a second request for a message that is already read; the
        // selection listener checks this too.
        if (message.isRead()) return;

        System.out.println("✓ Marking message as read: " + message.getId());

        IntegrationClient.getInstance().sendMessage(Map.of(
                "type", "MARK_MESSAGE_READ",
                "messageId", message.getId()
        ));

        // Flips the local flag, restyles the rows and recounts, so the badge drops by one without
        // a server round trip.
        Platform.runLater(() -> {
            message.setRead(true);
            messagesListView.refresh();
            updateUnreadCount();
        });
    }

    /**
     * Recounts from the loaded list rather than adjusting a counter, so it cannot drift from what
     * the list shows; it then updates the badge and the listener.
     */
    private void updateUnreadCount() {
        long count = mailMessages.stream().filter(m -> !m.isRead()).count();
        this.unreadCount = count;
        updateUnreadBadge();
        notifyUnreadCountChange();  // Notify the unread count listener
        System.out.println("📊 Unread count: " + count);
    }

    private void updateUnreadBadge() {
        // The label shows only positive counts; at zero it is hidden instead of showing "0".
        Platform.runLater(() -> {
            if (unreadCountLabel != null) {
                if (unreadCount > 0) {
                    unreadCountLabel.setText(String.valueOf(unreadCount));
                    unreadCountLabel.setVisible(true);
                } else {
                    unreadCountLabel.setVisible(false);
                }
            }
        });
    }

    /**
     * Information dialog with no header line; it is modal and returns only after it is closed.
     */
    private void showAlert(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Mailbox");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ═══════════════════════════════════════════════════════════════
    // JSON Parsing
    // ═══════════════════════════════════════════════════════════════

    private List<Map<String, Object>> parseMessagesList(String json) {
        // Finds the "messages" array, cuts out its body and parses each top-level object in it, so
        // objects nested inside a message are passed over; any failure returns what was collected
        // so far.
        List<Map<String, Object>> messages = new ArrayList<>();

        try {
            String messagesKey = "\"messages\":[";
            int keyIndex = json.indexOf(messagesKey);
            if (keyIndex == -1) return messages;

            // Subtracting 1 puts start on the '[' itself, which findMatchingBracket needs to reach
            // depth 1.
            int start = keyIndex + messagesKey.length() - 1;
            int end = findMatchingBracket(json, start);
            if (end == -1) return messages;

            // The slice keeps the opening '[' and drops the closing ']', which is harmless because
            // only braces are scanned below.
            String listStr = json.substring(start, end);

            int objStart = 0;
            while ((objStart = listStr.indexOf("{", objStart)) != -1) {
                int objEnd = findMatchingBrace(listStr, objStart);
                // An unbalanced object stops the scan; objects already parsed are kept.
                if (objEnd == -1) break;

                String objStr = listStr.substring(objStart, objEnd + 1);
                Map<String, Object> msgData = parseSimpleObject(objStr);
                // An object that yields none of the known fields is skipped, not added as an empty
                // map.
                if (!msgData.isEmpty()) {
                    messages.add(msgData);
                }

                // Continuing after the closing brace skips any '{' inside the object just parsed,
                // so nested objects are never read as separate messages.
                objStart = objEnd + 1;
            }

        } catch (Exception e) {
            System.err.println("Error parsing messages: " + e.getMessage());
        }

        return messages;
    }

    /**
     * Parses the object under the "message" key the same way as list entries; a missing key, an
     * unbalanced brace or any exception returns null.
     */
    private Map<String, Object> parseNewMessageNotification(String json) {
        try {
            String messageKey = "\"message\":{";
            int keyIndex = json.indexOf(messageKey);
            if (keyIndex == -1) return null;

            // As with the array, start lands on the opening brace so the depth count begins there.
            int start = keyIndex + messageKey.length() - 1;
            int end = findMatchingBrace(json, start);
            if (end == -1) return null;

            String objStr = json.substring(start, end + 1);
            return parseSimpleObject(objStr);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the number after "unreadCount" up to the next comma, or the closing brace if no comma
     * follows; {"unreadCount":3} gives 3, and a missing key or unparsable text gives 0.
     */
    private long parseUnreadCount(String json) {
        try {
            String key = "\"unreadCount\":";
            int keyIndex = json.indexOf(key);
            if (keyIndex == -1) return 0;

            int start = keyIndex + key.length();
            int end = json.indexOf(",", start);
            // Without a comma or closing brace, end stays -1 and substring throws, which the catch
            // turns into 0.
            if (end == -1) end = json.indexOf("}", start);

            String numStr = json.substring(start, end).trim();
            return Long.parseLong(numStr);

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Looks up each of a fixed set of field names by its first occurrence and converts the raw
     * text: true and false become Boolean, all digits become Long, anything else stays a String.
     */
    private Map<String, Object> parseSimpleObject(String objStr) {
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            String content = objStr.trim();
            // Strips the outer braces so they are not read as the end of the last value.
            if (content.startsWith("{")) content = content.substring(1);
            if (content.endsWith("}")) content = content.substring(0, content.length() - 1);

            String[] fields = {"id", "accountNumber", "messageType", "sender", "subject",
                    "content", "htmlContent", "isRead", "isImportant", "priority",
                    "category", "createdAt", "formattedDate"};

            for (String field : fields) {
                // The leading quote keeps a key such as "messageId" from matching "id".
                String pattern = "\"" + field + "\":";
                int idx = content.indexOf(pattern);
                if (idx != -1) {
                    String value = extractValue(content, idx + pattern.length());
                    if (value != null) {
                        if ("true".equals(value)) {
                            result.put(field, true);
                        } else if ("false".equals(value)) {
                            result.put(field, false);
                        } else if (value.matches("\\d+")) {
                            result.put(field, Long.parseLong(value));
                        } else {
                            result.put(field, value);
                        }
                    }
                }
            }

        } catch (Exception e) {
            System.err.println("Error parsing object: " + e.getMessage());
        }

        return result;
    }

    /**
     * Reads one value starting at the given index: a quoted string is unescaped, an object or
     * array gives null, and a bare token runs up to the next comma or closing brace.
     */
    private String extractValue(String content, int start) {
        try {
            // Only spaces are skipped, so a tab or newline before a value becomes part of a bare
            // token and is then trimmed away.
            while (start < content.length() && content.charAt(start) == ' ') {
                start++;
            }

            // A key at the very end with nothing after it gives null, and its field is left out.
            if (start >= content.length()) return null;

            char ch = content.charAt(start);

            if (ch == '"') {
                // Handle escaped characters inside the string
                StringBuilder value = new StringBuilder();
                int i = start + 1;

                while (i < content.length()) {
                    ch = content.charAt(i);

                    if (ch == '\\' && i + 1 < content.length()) {
                        // Check next character
                        char nextCh = content.charAt(i + 1);
                        if (nextCh == '"') {
                            // Escaped quote - include the quote in value
                            value.append('"');
                            i += 2;
                        } else if (nextCh == '\\') {
                            // Escaped backslash
                            value.append('\\');
                            i += 2;
                        } else if (nextCh == 'n') {
                            // Newline
                            value.append('\n');
                            i += 2;
                        } else if (nextCh == 'r') {
                            // Carriage return
                            value.append('\r');
                            i += 2;
                        } else if (nextCh == 't') {
                            // Tab
                            value.append('\t');
                            i += 2;
                        } else if (nextCh == 'u' && i + 5 < content.length()
                                && content.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                            // Unicode escape
                            value.append((char) Integer.parseInt(content.substring(i + 2, i + 6), 16));
                            // The index jumps past the backslash, the u and its four hex digits.
                            i += 6;
                        } else {
                            // Other escape sequences - just add backslash
                            value.append(ch);
                            // Any other escape keeps its backslash, and the next character is
                            // copied on the following pass, so "\/" stays "\/".
                            i++;
                        }
                    } else if (ch == '"') {
                        // End of string
                        break;
                    } else {
                        // Regular character
                        value.append(ch);
                        i++;
                    }
                }

                // A string with no closing quote returns everything up to the end of the text
                // instead of failing.
                return value.toString();

            } else if (ch == '{' || ch == '[') {
                // Nested structures are not parsed; the field is simply absent from the result
                // map.
                return null;

            } else {
                int end = start;
                while (end < content.length()) {
                    ch = content.charAt(end);
                    if (ch == ',' || ch == '}') break;
                    end++;
                }
                String value = content.substring(start, end).trim();
                // A bare null gives Java null, so the caller leaves the field out instead of
                // storing the text "null".
                return "null".equals(value) ? null : value;
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the index of the ']' that closes the '[' at start, or -1 if the text ends first;
     * brackets inside quoted strings are not counted.
     */
    private int findMatchingBracket(String content, int start) {
        int depth = 0;
        boolean inString = false;

        for (int i = start; i < content.length(); i++) {
            char c = content.charAt(i);

            // Inside a string, a backslash skips the next character, so an escaped quote does not
            // end the string.
            if (c == '\\' && inString) {
                i++;
                continue;
            }

            if (c == '"') {
                inString = !inString;
                continue;
            }

            if (!inString) {
                if (c == '[') depth++;
                else if (c == ']') {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        }

        return -1;
    }

    /**
     * Same depth scan as findMatchingBracket, but for braces; start must point at the opening '{'.
     */
    private int findMatchingBrace(String content, int start) {
        int depth = 0;
        boolean inString = false;

        for (int i = start; i < content.length(); i++) {
            char c = content.charAt(i);

            if (c == '\\' && inString) {
                i++;
                continue;
            }

            if (c == '"') {
                inString = !inString;
                continue;
            }

            if (!inString) {
                if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        }

        return -1;
    }

    private void notifyNewMessage() {
        if (onNewMessageCallback != null) {
            // Posted with runLater even though the caller is already on the FX thread, so the
            // callback runs after the current handler finishes.
            Platform.runLater(onNewMessageCallback);
        }
    }

    /**
     * Notify the registered listener when the unread count changes.
     */
    private void notifyUnreadCountChange() {
        if (onUnreadCountChangeCallback != null) {
            // The lambda reads unreadCount when it runs, not when it is posted, so if the count
            // changes in between, the newer value is reported.
            Platform.runLater(() -> onUnreadCountChangeCallback.accept(unreadCount));
        }
    }

    /**
     * True on the first character from the Hebrew, Arabic, Arabic Supplement or Arabic
     * presentation-form blocks, so one such character in otherwise Latin text makes the whole
     * string right-to-left; null or empty text gives false.
     */
    private static boolean isRtlText(String text) {
        if (text == null || text.isEmpty()) return false;
        for (char c : text.toCharArray()) {
            if (c >= '\u0600' && c <= '\u06FF') return true;
            if (c >= '\u0590' && c <= '\u05FF') return true;
            if (c >= '\uFB50' && c <= '\uFDFF') return true;
            if (c >= '\uFE70' && c <= '\uFEFF') return true;
            if (c >= '\u0750' && c <= '\u077F') return true;
        }
        return false;
    }
}
