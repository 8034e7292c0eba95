/*
 * Shows diagnostics in a table under a toolbar with Clear and Copy buttons and a running summary.
 * Callers append entries through addError, addWarning and addInfo, which tag each entry with the
 * type string Error, Warning or Info and then refresh the summary. The type string alone decides
 * both the cell colour and which count an entry joins. The table is built on the observable errors
 * list, so adds and clears appear without further calls, and a double-click hands the selected
 * entry's file, line and column to the handler given at construction.
 */
package com.zalronix.bsl.editor.components;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

// ============================================================================
// Errors Panel Component
// ============================================================================

/**
 * Errors/Warnings panel component
 */
public class ErrorsPanel extends VBox {

    private TableView<ErrorEntry> tableView;
    private ObservableList<ErrorEntry> errors;
    private Label summaryLabel;
    /**
     * May be null, in which case double-clicks do nothing.
     */
    private ErrorClickHandler onErrorClick;

    /**
     * Receives the file, line and column stored on a double-clicked entry, exactly as they were
     * added.
     */
    @FunctionalInterface
    public interface ErrorClickHandler {
        void onClick(String file, int line, int column);
    }

    /**
     * Row model in which each value is a JavaFX property with an xxxProperty() accessor.
     * PropertyValueFactory looks these up by the names type, file, line, column and message.
     */
    public static class ErrorEntry {
        private final StringProperty type;
        private final StringProperty file;
        private final IntegerProperty line;
        private final IntegerProperty column;
        private final StringProperty message;

        public ErrorEntry(String type, String file, int line, int column, String message) {
            this.type = new SimpleStringProperty(type);
            this.file = new SimpleStringProperty(file);
            this.line = new SimpleIntegerProperty(line);
            this.column = new SimpleIntegerProperty(column);
            this.message = new SimpleStringProperty(message);
        }

        public String getType() { return type.get(); }
        public String getFile() { return file.get(); }
        public int getLine() { return line.get(); }
        public int getColumn() { return column.get(); }
        public String getMessage() { return message.get(); }

        public StringProperty typeProperty() { return type; }
        public StringProperty fileProperty() { return file; }
        public IntegerProperty lineProperty() { return line; }
        public IntegerProperty columnProperty() { return column; }
        public StringProperty messageProperty() { return message; }
    }

    /**
     * The list is created before initializeUI because the TableView is built directly on it.
     */
    public ErrorsPanel(ErrorClickHandler onErrorClick) {
        this.onErrorClick = onErrorClick;
        this.errors = FXCollections.observableArrayList();
        initializeUI();
    }

    private void initializeUI() {
        // Toolbar
        ToolBar toolbar = new ToolBar();

        Button clearButton = new Button("Clear");
        clearButton.setOnAction(e -> clear());

        Button copyButton = new Button("Copy");
        copyButton.setOnAction(e -> copySelected());

        summaryLabel = new Label("0 error(s), 0 warning(s)");

        // Grows to take the spare width, which pushes the summary label to the right end of the
        // toolbar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolbar.getItems().addAll(clearButton, copyButton, spacer, summaryLabel);

        // Table
        tableView = new TableView<>(errors);
        tableView.setPlaceholder(new Label("No errors"));
        VBox.setVgrow(tableView, Priority.ALWAYS);

        TableColumn<ErrorEntry, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
        typeCol.setPrefWidth(60);
        // Colours the Type cell by its text: Error is red and bold, Warning is orange, and
        // anything else is blue.
        typeCol.setCellFactory(col -> new TableCell<ErrorEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as rows scroll, so an empty cell must drop both the text and
                // the style left by its previous item.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    if ("Error".equals(item)) {
                        setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
                    } else if ("Warning".equals(item)) {
                        setStyle("-fx-text-fill: #cc7000;");
                    } else {
                        setStyle("-fx-text-fill: #0066cc;");
                    }
                }
            }
        });

        TableColumn<ErrorEntry, String> fileCol = new TableColumn<>("File");
        // Each string passed to PropertyValueFactory must match an ErrorEntry property name, or
        // the column shows nothing.
        fileCol.setCellValueFactory(new PropertyValueFactory<>("file"));
        fileCol.setPrefWidth(150);

        TableColumn<ErrorEntry, Integer> lineCol = new TableColumn<>("Line");
        lineCol.setCellValueFactory(new PropertyValueFactory<>("line"));
        lineCol.setPrefWidth(50);

        TableColumn<ErrorEntry, Integer> colCol = new TableColumn<>("Col");
        colCol.setCellValueFactory(new PropertyValueFactory<>("column"));
        colCol.setPrefWidth(50);

        TableColumn<ErrorEntry, String> msgCol = new TableColumn<>("Message");
        msgCol.setCellValueFactory(new PropertyValueFactory<>("message"));
        msgCol.setPrefWidth(400);

        tableView.getColumns().addAll(typeCol, fileCol, lineCol, colCol, msgCol);

        // Double-click to navigate
        tableView.setOnMouseClicked(e -> {
            // Uses the current selection, which the first click of the pair has already set to the
            // clicked row.
            if (e.getClickCount() == 2) {
                ErrorEntry selected = tableView.getSelectionModel().getSelectedItem();
                if (selected != null && onErrorClick != null) {
                    onErrorClick.onClick(selected.getFile(), selected.getLine(), selected.getColumn());
                }
            }
        });

        getChildren().addAll(toolbar, tableView);
        setPadding(new Insets(0));
    }

    /**
     * Each add recounts both totals by scanning the whole list, so the cost grows with the number
     * of entries.
     */
    public void addError(String file, int line, int column, String message) {
        errors.add(new ErrorEntry("Error", file, line, column, message));
        updateSummary();
    }

    public void addWarning(String file, int line, int column, String message) {
        errors.add(new ErrorEntry("Warning", file, line, column, message));
        updateSummary();
    }

    /**
     * Info entries are listed but counted in neither total, so a list holding only Info entries
     * shows a green summary.
     */
    public void addInfo(String file, int line, int column, String message) {
        errors.add(new ErrorEntry("Info", file, line, column, message));
        updateSummary();
    }

    public void clear() {
        errors.clear();
        updateSummary();
    }

    /**
     * Counts entries whose type is exactly Error; the comparison is case-sensitive.
     */
    public int getErrorCount() {
        return (int) errors.stream().filter(e -> "Error".equals(e.getType())).count();
    }

    public int getWarningCount() {
        return (int) errors.stream().filter(e -> "Warning".equals(e.getType())).count();
    }

    /**
     * The colour follows the worst kind present: red if any error, otherwise orange if any
     * warning, otherwise green, including when the list is empty.
     */
    private void updateSummary() {
        int errorCount = getErrorCount();
        int warningCount = getWarningCount();
        summaryLabel.setText(errorCount + " error(s), " + warningCount + " warning(s)");

        if (errorCount > 0) {
            summaryLabel.setStyle("-fx-text-fill: red;");
        } else if (warningCount > 0) {
            summaryLabel.setStyle("-fx-text-fill: #cc7000;");
        } else {
            summaryLabel.setStyle("-fx-text-fill: green;");
        }
    }

    private void copySelected() {
        ErrorEntry selected = tableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Produces a line such as main.bsl(12,5): Error: message text, with the file and its
            // line and column first.
            String text = String.format("%s(%d,%d): %s: %s",
                    selected.getFile(), selected.getLine(), selected.getColumn(),
                    selected.getType(), selected.getMessage());
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            // Replaces whatever the system clipboard held; with no row selected, the clipboard is
            // left untouched.
            Clipboard.getSystemClipboard().setContent(content);
        }
    }
}
