/*
 * Shows a read-only, monospaced text log that fills its vertical box; appendLine adds one line and
 * supplies the newline itself, and clear empties the log.
 */
package com.zalronix.bsl.editor.components;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Output panel: read-only log of compile and conversion messages.
 */
public class OutputPanel extends VBox {

    private final TextArea textArea;

    public OutputPanel() {
        textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setStyle("-fx-font-family: 'Consolas', 'Monospaced'; -fx-font-size: 12px;");
        VBox.setVgrow(textArea, Priority.ALWAYS);
        getChildren().add(textArea);
    }

    public void clear() {
        textArea.clear();
    }

    public void appendLine(String line) {
        textArea.appendText(line + "\n");
    }
}
