/*
 * Provides a single-file text editor pane made of a line-number gutter beside a TextArea. It also
 * supports undo/redo, find and replace, auto-indent on Enter, breakpoints and zoom. Every text
 * change passes through one listener, which redraws the gutter, compares the text with the saved
 * baseline in lastContent to set the modified flag, and pushes the previous text onto the undo
 * stack. Breakpoints and the font size are plain fields that updateLineNumbers reads each time it
 * rebuilds the gutter, so any change to them must be followed by that call.
 */
package com.zalronix.bsl.editor.components;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Editor tab component - single file editor with line numbers and breakpoints
 */
public class EditorTab extends BorderPane {

    // BSL/MQL keywords and functions
    private static final String[] KEYWORDS = {
            "void", "bool", "char", "uchar", "short", "ushort", "int", "uint", "long", "ulong",
            "float", "double", "string", "datetime", "color", "const", "static", "input", "sinput",
            "extern", "if", "else", "switch", "case", "default", "for", "while", "do", "break",
            "continue", "return", "class", "struct", "enum", "public", "private", "protected",
            "virtual", "override", "new", "delete", "this", "operator", "true", "false", "NULL",
            "sizeof"
    };

    private static final String[] FUNCTIONS = {
            "OrderSend", "OrderClose", "OrderModify", "OrderDelete", "OrderSelect",
            "OrdersTotal", "OrdersHistoryTotal", "OrderTicket", "OrderSymbol", "OrderType",
            "OrderLots", "OrderOpenPrice", "OrderClosePrice", "OrderStopLoss", "OrderTakeProfit",
            "OrderProfit", "iMA", "iRSI", "iMACD", "iStochastic", "iBands", "iATR",
            "Print", "Alert", "Comment", "GetLastError", "ResetLastError",
            "Symbol", "Period", "Ask", "Bid", "Point", "Digits", "Bars",
            "Open", "High", "Low", "Close", "Volume", "Time",
            "AccountBalance", "AccountEquity", "AccountFreeMargin",
            "MathAbs", "MathSqrt", "MathPow", "MathRound", "NormalizeDouble",
            "StringLen", "StringSubstr", "StringFind", "StringConcatenate",
            "ArraySize", "ArrayResize", "ArrayMaximum", "ArrayMinimum",
            "TimeCurrent", "TimeYear", "TimeMonth", "TimeDay"
    };

    private static final String[] PREPROCESSOR = {
            "#property", "#include", "#define", "#undef", "#ifdef", "#ifndef",
            "#else", "#endif", "#import", "#resource"
    };

    private static final String[] CONSTANTS = {
            "OP_BUY", "OP_SELL", "OP_BUYLIMIT", "OP_SELLLIMIT", "OP_BUYSTOP", "OP_SELLSTOP",
            "MODE_SMA", "MODE_EMA", "MODE_SMMA", "MODE_LWMA",
            "PRICE_CLOSE", "PRICE_OPEN", "PRICE_HIGH", "PRICE_LOW",
            "SELECT_BY_POS", "SELECT_BY_TICKET",
            "MODE_TRADES", "MODE_HISTORY",
            "EMPTY", "EMPTY_VALUE", "CLR_NONE", "WHOLE_ARRAY"
    };

    /**
     * Each list is joined into one alternation between word boundaries, so int matches only as a
     * whole word and not inside printf or integer.
     */
    private static final Pattern KEYWORD_PATTERN = Pattern.compile(
            "\\b(" + String.join("|", KEYWORDS) + ")\\b"
    );

    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
            "\\b(" + String.join("|", FUNCTIONS) + ")\\b"
    );

    /**
     * The # is escaped, and no leading word boundary is used: # is not a word character, so a
     * boundary before it would fail at the start of a line.
     */
    private static final Pattern PREPROCESSOR_PATTERN = Pattern.compile(
            "(" + String.join("|", PREPROCESSOR).replace("#", "\\#") + ")"
    );

    private static final Pattern CONSTANT_PATTERN = Pattern.compile(
            "\\b(" + String.join("|", CONSTANTS) + ")\\b"
    );

    /**
     * The body is any run of non-quote, non-backslash characters or backslash-escaped pairs, so an
     * escaped quote inside the literal does not end the match.
     */
    private static final Pattern STRING_PATTERN = Pattern.compile(
            "\"([^\"\\\\]|\\\\.)*\""
    );

    /**
     * Same form as STRING_PATTERN, but for single-quoted literals.
     */
    private static final Pattern CHAR_PATTERN = Pattern.compile(
            "'([^'\\\\]|\\\\.)*'"
    );

    /**
     * Runs to the end of the line and leaves the newline itself out of the match.
     */
    private static final Pattern COMMENT_SINGLE_PATTERN = Pattern.compile(
            "//[^\n]*"
    );

    /**
     * Matches from the opening slash-star to the first following star-slash; the negated classes
     * also match newlines, so a comment can span lines.
     */
    private static final Pattern COMMENT_MULTI_PATTERN = Pattern.compile(
            "/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/",
            Pattern.DOTALL
    );

    /**
     * Matches integers, decimals such as 3.14, exponents such as 1e-5 and hex such as 0x1F;
     * because of the trailing boundary, 5 followed by a dot and a space matches only the 5.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "\\b(\\d+\\.?\\d*([eE][+-]?\\d+)?|0x[0-9a-fA-F]+)\\b"
    );

    private String fileName;
    private File file;
    private Object fileType;
    private TextArea codeArea;
    private TextFlow lineNumbers;
    private ScrollPane scrollPane;
    private ScrollPane lineNumbersScroll;

    /**
     * True whenever the text differs from lastContent, the baseline captured at construction and
     * by setModified(false).
     */
    private BooleanProperty modified = new SimpleBooleanProperty(false);
    /**
     * 1-based line numbers, as produced by getCurrentLine.
     */
    private Set<Integer> breakpoints = new HashSet<>();
    /**
     * Point size shared by the TextArea style and the gutter Text nodes; zooming keeps it between
     * 8 and 32.
     */
    private double fontSize = 13.0;

    private Runnable onCaretPositionChanged;
    /**
     * Each entry is a full copy of the text as it was before a change; redoStack holds undone
     * texts, and any new edit clears it.
     */
    private Stack<String> undoStack = new Stack<>();
    private Stack<String> redoStack = new Stack<>();
    /**
     * Set while undo or redo writes the text, so the change listener does not record that write as
     * a new edit.
     */
    private boolean restoring = false;
    private String lastContent = "";

    /**
     * Order matters here: setContent runs before setupListeners, and lastContent is given the same
     * text. As a result, the initial load is not an undoable step and the tab starts unmodified.
     */
    public EditorTab(String fileName, String content, File file) {
        this.fileName = fileName;
        this.file = file;
        initializeUI();
        setContent(content);
        lastContent = content;
        setupListeners();
    }

    private void initializeUI() {
        // Line numbers panel
        lineNumbers = new TextFlow();
        lineNumbers.setPadding(new Insets(5, 10, 5, 10));
        lineNumbers.setStyle("-fx-background-color: #e8e8e8; -fx-font-family: 'Consolas', 'Monaco', monospace;");

        lineNumbersScroll = new ScrollPane(lineNumbers);
        // Both scroll bars are hidden, so the gutter moves only when the editor scrolls, through
        // the listeners below.
        lineNumbersScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        lineNumbersScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        lineNumbersScroll.setFitToWidth(true);
        lineNumbersScroll.setMinWidth(50);
        lineNumbersScroll.setPrefWidth(50);
        lineNumbersScroll.setStyle("-fx-background-color: #e8e8e8;");

        // Code editor
        codeArea = new TextArea();
        // applyFontSize later rewrites the font-size entry in this style by regex, so its form of
        // -fx-font-size: Npx; must stay as it is.
        codeArea.setStyle(
                "-fx-font-family: 'Consolas', 'Monaco', 'Courier New', monospace;" +
                        "-fx-font-size: " + fontSize + "px;" +
                        "-fx-background-color: #ffffff;" +
                        "-fx-text-fill: #000000;" +
                        "-fx-control-inner-background: #ffffff;" +
                        "-fx-highlight-fill: #b3d9ff;" +
                        "-fx-highlight-text-fill: #000000;"
        );
        codeArea.setWrapText(false);

        scrollPane = new ScrollPane(codeArea);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setStyle("-fx-background-color: #ffffff;");

        // Sync scrolling
        scrollPane.vvalueProperty().addListener((obs, old, val) ->
                lineNumbersScroll.setVvalue(val.doubleValue())
        );
        // The TextArea scrolls itself in pixels, so scrollTop is converted to the gutter's 0..1
        // vvalue by dividing by the gutter's scrollable range. For example, a 1000 px gutter in a
        // 400 px viewport gives max 600, and scrollTop 300 maps to 0.5.
        codeArea.scrollTopProperty().addListener((obs, old, val) -> {
            double max = lineNumbers.getHeight() - lineNumbersScroll.getViewportBounds().getHeight();
            // When the gutter fits inside its viewport there is nothing to scroll, and skipping
            // this step avoids dividing by zero or by a negative range.
            if (max > 0) {
                lineNumbersScroll.setVvalue(Math.min(1, val.doubleValue() / max));
            }
        });

        // Combine line numbers and editor
        HBox hbox = new HBox();
        hbox.getChildren().addAll(lineNumbersScroll, scrollPane);
        HBox.setHgrow(scrollPane, Priority.ALWAYS);

        setCenter(hbox);
    }

    private void setupListeners() {
        codeArea.textProperty().addListener((obs, oldText, newText) -> {
            updateLineNumbers();
            // The flag comes from comparing with the baseline rather than being set to true, so
            // typing back to the saved text clears it.
            modified.set(!newText.equals(lastContent));
            
            // Track changes for undo
            if (!restoring && !oldText.equals(newText) && (undoStack.isEmpty() || !undoStack.peek().equals(oldText))) {
                undoStack.push(oldText);
                // A fresh edit makes the redo history unreachable, so that history is discarded.
                redoStack.clear();
            }
        });

        // Fires on every caret move, including moves caused by typing; the handler is optional.
        codeArea.caretPositionProperty().addListener((obs, old, val) -> {
            if (onCaretPositionChanged != null) {
                onCaretPositionChanged.run();
            }
        });

        // Auto-indent on Enter
        codeArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                int caretPos = codeArea.getCaretPosition();
                String text = codeArea.getText();
                // Takes the text from the start of the caret's line up to the caret. With the
                // caret at 0, lastIndexOf gets -1 and returns -1, so the start becomes 0.
                String lineText = text.substring(
                        text.lastIndexOf('\n', caretPos - 1) + 1,
                        caretPos
                );

                // Calculate indentation
                StringBuilder indent = new StringBuilder();
                // Copies the leading run of spaces and tabs as it is, so tabs stay tabs.
                for (char c : lineText.toCharArray()) {
                    if (c == ' ' || c == '\t') {
                        indent.append(c);
                    } else {
                        break;
                    }
                }

                // Add extra indentation after {
                if (lineText.trim().endsWith("{")) {
                    // A line such as "    if (x) {" yields its 4 spaces plus 4 more, so the new
                    // line starts at column 9.
                    indent.append("    ");
                }

                // Consumed because this is an event filter; without it, the TextArea would also
                // insert its own newline.
                event.consume();
                codeArea.insertText(caretPos, "\n" + indent.toString());
            }

            if (event.getCode() == KeyCode.OPEN_BRACKET && !event.isShiftDown()) {
            }

            // Tab to spaces
            if (event.getCode() == KeyCode.TAB) {
                // Consuming the key keeps the TextArea from inserting a tab character; four spaces
                // go in at the caret instead.
                event.consume();
                int caretPos = codeArea.getCaretPosition();
                codeArea.insertText(caretPos, "    ");
            }
        });
    }

    /**
     * Rebuilds the whole gutter on every call, adding one Text node plus a newline node per line.
     * Breakpoint lines are drawn red and all others grey.
     */
    private void updateLineNumbers() {
        lineNumbers.getChildren().clear();
        String text = codeArea.getText();
        // The -1 limit keeps trailing empty strings, so text that ends in a newline counts the
        // empty line after it. Two lines that each end in a newline give 3, and empty text gives
        // 1.
        int lineCount = text.split("\n", -1).length;

        StringBuilder lineNumbersText = new StringBuilder();
        for (int i = 1; i <= lineCount; i++) {
            // %4d right-aligns numbers up to 9999 in a four-character column.
            Text lineNumText = new Text(String.format("%4d", i));
            lineNumText.setFont(Font.font("Consolas", fontSize));
            
            if (breakpoints.contains(i)) {
                lineNumText.setFill(Color.RED);
            } else {
                lineNumText.setFill(Color.GRAY);
            }
            
            lineNumbers.getChildren().add(lineNumText);
            lineNumbers.getChildren().add(new Text("\n"));
        }
    }

    public String getContent() {
        return codeArea.getText();
    }

    /**
     * Once the listeners are attached, this goes through the text listener. That means a later
     * call is recorded for undo and marks the tab modified unless the text equals lastContent.
     */
    public void setContent(String content) {
        codeArea.setText(content);
        updateLineNumbers();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    /**
     * Also replaces fileName with the name of the new file.
     */
    public void setFile(File file) {
        this.file = file;
        this.fileName = file.getName();
    }

    public boolean isModified() {
        return modified.get();
    }

    /**
     * Clearing the flag takes the current text as the new baseline that later edits are compared
     * with; setting it to true leaves the baseline unchanged.
     */
    public void setModified(boolean modified) {
        this.modified.set(modified);
        if (!modified) {
            this.lastContent = codeArea.getText();
        }
    }

    public BooleanProperty modifiedProperty() {
        return modified;
    }

    public Object getFileType() {
        return fileType;
    }

    public void setFileType(Object fileType) {
        this.fileType = fileType;
    }

    public int getCurrentLine() {
        String text = codeArea.getText();
        int caretPos = codeArea.getCaretPosition();
        int line = 1;
        
        for (int i = 0; i < caretPos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        
        return line;
    }

    /**
     * Returns a 1-based column, measured as the distance from the previous newline. For caret 2 on
     * the first line, lastNewline is -1 and the result is 3, meaning the caret sits before the
     * third character.
     */
    public int getCurrentColumn() {
        String text = codeArea.getText();
        int caretPos = codeArea.getCaretPosition();
        int lastNewline = text.lastIndexOf('\n', caretPos - 1);
        return caretPos - lastNewline;
    }

    public void goToLine(int line, int column) {
        String text = codeArea.getText();
        String[] lines = text.split("\n", -1);
        
        int pos = 0;
        for (int i = 0; i < line - 1 && i < lines.length; i++) {
            pos += lines[i].length() + 1;
        }
        // The column is capped at the target line's length, so a column past the end lands at the
        // end of that line.
        pos += Math.min(column - 1, lines.length > line - 1 ? lines[line - 1].length() : 0);
        
        codeArea.positionCaret(pos);
        codeArea.requestFocus();
    }

    public void setOnCaretPositionChanged(Runnable handler) {
        this.onCaretPositionChanged = handler;
    }

    // Edit operations
    public void undo() {
        // The current text moves to the redo stack before the older text is restored. While
        // restoring is set, the listener does not push, but it still redraws the gutter and
        // recomputes modified.
        if (!undoStack.isEmpty()) {
            redoStack.push(codeArea.getText());
            restoring = true;
            codeArea.setText(undoStack.pop());
            restoring = false;
        }
    }

    /**
     * Mirror of undo: the current text goes back onto the undo stack before the redo text is
     * applied.
     */
    public void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(codeArea.getText());
            restoring = true;
            codeArea.setText(redoStack.pop());
            restoring = false;
        }
    }

    public void cut() {
        codeArea.cut();
    }

    public void copy() {
        codeArea.copy();
    }

    public void paste() {
        codeArea.paste();
    }

    /**
     * Deletes the current selection range; an empty selection removes nothing.
     */
    public void deleteSelection() {
        codeArea.deleteText(codeArea.getSelection());
    }

    public void selectAll() {
        codeArea.selectAll();
    }

    public String getSelectedText() {
        return codeArea.getSelectedText();
    }

    /**
     * Inserts at the caret position without replacing any selection.
     */
    public void insertText(String text) {
        int pos = codeArea.getCaretPosition();
        codeArea.insertText(pos, text);
    }

    // Find and replace
    public void showFindDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Find");
        dialog.setHeaderText("Find text:");
        dialog.setContentText("Search:");
        
        // Searches once, and only when the dialog is confirmed; cancelling yields an empty
        // Optional, and empty text returns early in findNext.
        dialog.showAndWait().ifPresent(this::findNext);
    }

    public void showReplaceDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Find and Replace");
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        TextField findField = new TextField();
        TextField replaceField = new TextField();
        
        grid.add(new Label("Find:"), 0, 0);
        grid.add(findField, 1, 0);
        grid.add(new Label("Replace:"), 0, 1);
        grid.add(replaceField, 1, 1);
        
        dialog.getDialogPane().setContent(grid);
        
        ButtonType findNextButton = new ButtonType("Find Next");
        ButtonType replaceButton = new ButtonType("Replace");
        ButtonType replaceAllButton = new ButtonType("Replace All");
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        dialog.getDialogPane().getButtonTypes().addAll(
                findNextButton, replaceButton, replaceAllButton, cancelButton
        );
        
        // Each button runs its action and then closes the dialog, because any button press ends
        // showAndWait. Find Next therefore searches once per opening of the dialog.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == findNextButton) {
                findNext(findField.getText());
            } else if (buttonType == replaceButton) {
                replace(findField.getText(), replaceField.getText());
            } else if (buttonType == replaceAllButton) {
                replaceAll(findField.getText(), replaceField.getText());
            }
            return buttonType;
        });
        
        dialog.showAndWait();
    }

    /**
     * Searches from the caret. Because selectRange leaves the caret at the end of the match,
     * repeated calls step forward through successive matches.
     */
    private void findNext(String searchText) {
        if (searchText == null || searchText.isEmpty()) return;
        
        String text = codeArea.getText();
        int startPos = codeArea.getCaretPosition();
        int foundPos = text.indexOf(searchText, startPos);
        
        // If nothing is found after the caret, the search restarts from offset 0 so it wraps
        // around; if both searches return -1, nothing is selected.
        if (foundPos == -1) {
            // Wrap around
            foundPos = text.indexOf(searchText);
        }
        
        if (foundPos != -1) {
            codeArea.selectRange(foundPos, foundPos + searchText.length());
        }
    }

    /**
     * Replaces only when the current selection is exactly the search text, as left selected by the
     * previous find. In either case it then selects the next match.
     */
    private void replace(String searchText, String replaceText) {
        String selected = codeArea.getSelectedText();
        if (selected != null && selected.equals(searchText)) {
            codeArea.replaceSelection(replaceText);
        }
        findNext(searchText);
    }

    /**
     * Performs a literal replacement through String.replace rather than a regex, in a single
     * setText call. The listener therefore records the whole operation as one undo step.
     */
    private void replaceAll(String searchText, String replaceText) {
        if (searchText == null || searchText.isEmpty()) return;
        String text = codeArea.getText();
        text = text.replace(searchText, replaceText);
        codeArea.setText(text);
    }

    // Breakpoints
    public void toggleBreakpoint() {
        // Toggles the caret's line in the set and then redraws the gutter so the colour change
        // shows.
        int line = getCurrentLine();
        if (breakpoints.contains(line)) {
            breakpoints.remove(line);
        } else {
            breakpoints.add(line);
        }
        updateLineNumbers();
    }

    public void clearBreakpoints() {
        breakpoints.clear();
        updateLineNumbers();
    }

    /**
     * Returns the tab's own set rather than a copy.
     */
    public Set<Integer> getBreakpoints() {
        return breakpoints;
    }

    // Zoom
    public void zoomIn() {
        // Grows in steps of 2, capped at 32: from 13 the sizes run 15, 17 … 31, then 32.
        fontSize = Math.min(fontSize + 2, 32);
        applyFontSize();
    }

    public void zoomOut() {
        // Shrinks in steps of 2 with a floor of 8: from 13 the sizes run 11, 9, then 8.
        fontSize = Math.max(fontSize - 2, 8);
        applyFontSize();
    }

    public void resetZoom() {
        fontSize = 13;
        applyFontSize();
    }

    private void applyFontSize() {
        // Only the size in the style set at construction changes; the background and highlight
        // colours stay.
        codeArea.setStyle(codeArea.getStyle().replaceFirst("-fx-font-size: [^;]*;", "-fx-font-size: " + fontSize + "px;"));
        // The gutter Text nodes take fontSize directly, so they are rebuilt to match the new size.
        updateLineNumbers();
    }
}
