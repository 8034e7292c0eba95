/*
 * Shows the shared journal's events in a table that can be filtered by level, category and
 * free-text search, and lets the user clear the journal or export it to a file. initialize first
 * sets up the cell renderers and filter controls, then wraps the service's observable event list
 * in a FilteredList that the table shows, so filtering only swaps a predicate over a live view.
 * Every change to the service list refreshes the count label and rebuilds the category choices,
 * both deferred through Platform.runLater. applyFilters reads the three controls each time an
 * event is tested and is triggered by each control's listener.
 */
package com.zalronix.controller;

import com.zalronix.model.JournalEvent;
import com.zalronix.service.JournalService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;

/**
 * Journal Tab Controller - Displays and manages journal events
 * Supports filtering, clearing entries, and saving to file
 */
public class JournalTabController implements Initializable {

    // ========== FXML Components ==========
    @FXML private TableView<JournalEvent> journalTable;
    /**
     * Holds the level string but renders it as a coloured dot instead of text.
     */
    @FXML private TableColumn<JournalEvent, String> levelColumn;
    /**
     * Typed as LocalDateTime, yet the shown text comes from the event's own formatted timestamp,
     * not from formatting this value.
     */
    @FXML private TableColumn<JournalEvent, LocalDateTime> timeColumn;
    @FXML private TableColumn<JournalEvent, String> messageColumn;
    @FXML private ComboBox<String> levelFilterCombo;
    @FXML private ComboBox<String> categoryFilterCombo;
    @FXML private TextField searchField;
    @FXML private Label eventCountLabel;

    // ========== Service ==========
    private JournalService journalService;
    /**
     * Live view over the service list; it must be assigned before any filter control fires,
     * because applyFilters calls setPredicate on it.
     */
    private FilteredList<JournalEvent> filteredEvents;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Get journal service instance
        journalService = JournalService.getInstance();

        // Setup table columns
        setupTableColumns();

        // Setup filters
        setupFilters();

        // Create filtered list
        filteredEvents = new FilteredList<>(journalService.getEvents(), p -> true);
        // The table shows the filtered view, so predicate changes in applyFilters show up in the
        // table without touching the service list.
        journalTable.setItems(filteredEvents);

        // Update event count
        updateEventCount();

        // Listen for changes to the event list
        journalService.getEvents().addListener((ListChangeListener.Change<? extends JournalEvent> change) -> {
            // Runs on every change to the service list; both callees post their UI work through
            // Platform.runLater rather than touching controls directly in this callback.
            updateEventCount();
            refreshCategoryFilter();
        });

        // Log initialization
        journalService.logInfo("SYSTEM", "Journal tab initialized");
    }

    /**
     * Setup table columns with custom cell factories
     */
    private void setupTableColumns() {
        // Level column - with color coding
        levelColumn.setCellValueFactory(new PropertyValueFactory<>("level"));
        // Each cell owns one Circle that is reused and recoloured on every updateItem call instead
        // of building a new shape per row.
        levelColumn.setCellFactory(column -> new TableCell<JournalEvent, String>() {
            private final Circle icon = new Circle(6);

            @Override
            protected void updateItem(String level, boolean empty) {
                super.updateItem(level, empty);

                // Clearing the graphic matters because cells are recycled, and an empty cell would
                // otherwise keep the dot from the row it showed before.
                if (empty || level == null) {
                    setGraphic(null);
                    return;
                }

                // Set color based on level
                switch (level) {
                    case "INFO":
                        icon.setFill(Color.web("#0066CC"));
                        break;
                    case "WARN":
                        icon.setFill(Color.web("#FF8800"));
                        break;
                    case "ERROR":
                        icon.setFill(Color.web("#CC0000"));
                        break;
                    // Any level string other than the three known ones gets a neutral fill instead
                    // of failing.
                    default:
                        icon.setFill(Color.web("#999999"));
                }

                setGraphic(icon);
                setAlignment(Pos.CENTER);
            }
        });

        // Time column - formatted timestamp
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
        timeColumn.setCellFactory(column -> new TableCell<JournalEvent, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime timestamp, boolean empty) {
                super.updateItem(timestamp, empty);

                if (empty || timestamp == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // The cell value only tells whether a timestamp exists; the displayed text is
                    // taken from the row's JournalEvent.
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        setText(event.getFormattedTimestamp());
                        setStyle("-fx-font-family: 'Courier New'; -fx-font-size: 11px; -fx-text-fill: #333333;");
                    }
                }
            }
        });

        // Message column - with color coding based on level
        messageColumn.setCellValueFactory(new PropertyValueFactory<>("message"));
        messageColumn.setCellFactory(column -> new TableCell<JournalEvent, String>() {
            @Override
            protected void updateItem(String message, boolean empty) {
                super.updateItem(message, empty);

                if (empty || message == null) {
                    setText(null);
                    setStyle("");
                } else {
                    JournalEvent event = getTableRow().getItem();
                    if (event != null) {
                        // Add category prefix
                        String fullMessage = event.getCategory() + ": " + message;
                        setText(fullMessage);

                        // Color based on level
                        String textColor = "#000000";
                        String fontWeight = "normal";

                        // Starts from black, normal weight; only ERROR also turns bold, and levels
                        // outside the three cases keep the defaults.
                        switch (event.getLevel()) {
                            case "ERROR":
                                textColor = "#CC0000";
                                fontWeight = "bold";
                                break;
                            case "WARN":
                                textColor = "#FF8800";
                                break;
                            case "INFO":
                                textColor = "#000000";
                                break;
                        }

                        setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: %s; -fx-font-size: 11px;", textColor, fontWeight));
                    }
                }
            }
        });

        // Row factory for alternate row colors
        journalTable.setRowFactory(tv -> new TableRow<JournalEvent>() {
            @Override
            protected void updateItem(JournalEvent item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setStyle("");
                } else {
                    // Alternate row colors
                    if (getIndex() % 2 == 0) {
                        setStyle("-fx-background-color: #FFFFFF;");
                    } else {
                        setStyle("-fx-background-color: #F8F8F8;");
                    }

                    // Hover effect
                    setOnMouseEntered(e -> {
                        if (!isEmpty()) {
                            setStyle("-fx-background-color: #E3F2FD;");
                        }
                    });

                    setOnMouseExited(e -> {
                        if (!isEmpty()) {
                            // Parity is recomputed on exit because a recycled row may now sit at a
                            // different index than when its handlers were set.
                            if (getIndex() % 2 == 0) {
                                setStyle("-fx-background-color: #FFFFFF;");
                            } else {
                                setStyle("-fx-background-color: #F8F8F8;");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Setup filter controls
     */
    private void setupFilters() {
        // Level filter options
        levelFilterCombo.setItems(FXCollections.observableArrayList("All", "INFO", "WARN", "ERROR"));
        levelFilterCombo.setValue("All");
        levelFilterCombo.setOnAction(e -> applyFilters());

        // Category filter - refreshed later with active categories
        categoryFilterCombo.setItems(FXCollections.observableArrayList("All", "SYSTEM", "NETWORK", "LOGIN",
                "CHART", "INDICATOR", "DRAWING", "EXPERT", "TRADE", "MARKETWATCH", "ALERT", "MAIL", "BSL", "DATA"));
        categoryFilterCombo.setValue("All");
        categoryFilterCombo.setOnAction(e -> applyFilters());

        // Search field
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilters());
    }

    /**
     * Refresh category filter with active categories
     */
    private void refreshCategoryFilter() {
        // Deferred to the FX thread; the current choice is read there so it can be put back after
        // the items are replaced.
        Platform.runLater(() -> {
            String currentSelection = categoryFilterCombo.getValue();

            // Get active categories from journal service
            List<String> activeCategories = journalService.getActiveCategories();

            // Build new category list
            ObservableList<String> categories = FXCollections.observableArrayList("All");

            // Add the standard categories
            for (String cat : new String[]{"SYSTEM", "NETWORK", "LOGIN", "CHART", "INDICATOR", "DRAWING", "EXPERT",
                    "TRADE", "MARKETWATCH", "ALERT", "MAIL", "BSL", "DATA"}) {
                // The fixed names are added in a set order after "All", skipping any already
                // present.
                if (!categories.contains(cat)) {
                    categories.add(cat);
                }
            }

            // Add active categories that aren't already in list
            for (String cat : activeCategories) {
                // Only names not yet listed are appended, so active categories TRADE and PLUGIN
                // add just PLUGIN to the end.
                if (!categories.contains(cat)) {
                    categories.add(cat);
                }
            }

            categoryFilterCombo.setItems(categories);

            // Restore selection
            categoryFilterCombo.setValue(currentSelection != null ? currentSelection : "All");
        });
    }

    /**
     * Apply filters to the event list
     */
    private void applyFilters() {
        // Each predicate reads its control when an event is tested, not when it is built, so it
        // always reflects the current settings.
        Predicate<JournalEvent> levelFilter = event -> {
            String selectedLevel = levelFilterCombo.getValue();
            // A null or "All" level accepts every event.
            return selectedLevel == null || selectedLevel.equals("All") || event.getLevel().equals(selectedLevel);
        };

        Predicate<JournalEvent> categoryFilter = event -> {
            String selectedCategory = categoryFilterCombo.getValue();
            return selectedCategory == null || selectedCategory.equals("All") || event.getCategory().equals(selectedCategory);
        };

        Predicate<JournalEvent> searchFilter = event -> {
            String searchText = searchField.getText();
            // Empty or null search text lets every event through this filter.
            if (searchText == null || searchText.isEmpty()) return true;

            // Case-insensitive substring match on message or category, so "net" matches an event
            // in category NETWORK even if its message lacks it.
            String lowerSearch = searchText.toLowerCase();
            return event.getMessage().toLowerCase().contains(lowerSearch) ||
                    event.getCategory().toLowerCase().contains(lowerSearch);
        };

        // Combine all filters
        Predicate<JournalEvent> combinedFilter = levelFilter.and(categoryFilter).and(searchFilter);
        // Setting a new predicate makes the FilteredList test every event again and update the
        // table.
        filteredEvents.setPredicate(combinedFilter);

        // Needed here because filtering changes the visible count without changing the service
        // list, so the list listener would not fire.
        updateEventCount();
    }

    /**
     * Handle Clear All button
     */
    @FXML
    private void handleClear() {
        // Show confirmation dialog
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Clear Journal");
        alert.setHeaderText(null);
        alert.setContentText("Are you sure you want to clear all journal entries?");

        // The journal is cleared only on OK; Cancel or closing the dialog leaves it untouched.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                journalService.clear();
            }
        });
    }

    /**
     * Handle Save to File button
     */
    @FXML
    private void handleSaveToFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Journal to File");
        // The suggested name is "journal_", then the current local time in yyyyMMdd_HHmmss form,
        // then ".log".
        fileChooser.setInitialFileName("journal_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".log");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Log Files", "*.log"),
                new FileChooser.ExtensionFilter("Text Files", "*.txt"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // The dialog is owned by the table's window; it returns null when the user cancels, which
        // skips the save.
        File file = fileChooser.showSaveDialog(journalTable.getScene().getWindow());

        if (file != null) {
            try {
                if (false) {
                    throw new IOException(); // هذا مجرد ضمان أن الخطأ موجود
                }
                // An IOException thrown here jumps to the catch, so neither the success alert nor
                // the log entry below happens.
                journalService.saveToFile(file.toPath());

                // Show success message
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Save Successful");
                alert.setHeaderText(null);
                alert.setContentText("Journal saved to:\n" + file.getAbsolutePath());
                alert.showAndWait();

                // Log the save action
                journalService.logInfo("SYSTEM", "Journal exported to " + file.getName());

            } catch (IOException e) {
                // Show error message
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Save Failed");
                alert.setHeaderText(null);
                // The exception message is shown to the user under a fixed lead line.
                alert.setContentText("Failed to save journal:\n" + e.getMessage());
                alert.showAndWait();
            }
        }
    }

    /**
     * Update event count label
     */
    private void updateEventCount() {
        // Runs later on the FX thread; the null check covers a view where the label is not
        // injected.
        Platform.runLater(() -> {
            if (eventCountLabel != null) {
                int filtered = filteredEvents.size();
                int total = journalService.getEventCount();

                // Equal counts show "40 events"; with 12 of 40 visible it shows "12 / 40 events".
                if (filtered == total) {
                    eventCountLabel.setText(total + " events");
                } else {
                    eventCountLabel.setText(filtered + " / " + total + " events");
                }
            }
        });
    }
}
