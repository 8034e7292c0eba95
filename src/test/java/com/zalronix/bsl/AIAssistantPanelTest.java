/*
 * Drives the editor's AI assistant panel by filling its description box and firing its Generate
 * button. It captures the code the panel passes to its callback. It then checks that code for
 * expected calls and exact input lines, and checks that it lexes and parses cleanly. All panel
 * work runs on the JavaFX thread through BSLEditorWindowTest.fx, and the test thread waits for it.
 */
package com.zalronix.bsl;

import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.editor.AIAssistantPanel;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** The editor's local AI assistant turns a description into a strategy that compiles. */
class AIAssistantPanelTest {

    @BeforeAll
    static void start() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class in the same JVM started it first.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        // Keeps the toolkit alive after the last window closes, so later tests can still post work
        // to it.
        Platform.setImplicitExit(false);
    }

    @Test
    void generatesAStrategyThatParses() throws Exception {
        AtomicReference<String> code = new AtomicReference<>();
        BSLEditorWindowTest.fx(() -> {
            // The constructor's callback receives the generated source, and code::set stores it so
            // the test thread can read it after fx returns.
            AIAssistantPanel panel = new AIAssistantPanel(code::set);
            panel.getChildren().stream().filter(TextArea.class::isInstance).map(TextArea.class::cast).findFirst()
                .orElseThrow().setText("Buy when RSI is below 30, sell when RSI is above 70. 0.1 lots, 50 pips stop loss.");
            // The result is read right after fx returns, so the callback is expected to run inside
            // the button's action handler; if it ran later, code.get() would still be null.
            panel.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().contains("Generate")).findFirst().orElseThrow().fire();
            return null;
        });
        String bsl = code.get();
        assertNotNull(bsl);
        assertTrue(bsl.contains("iRSI("), bsl);
        assertTrue(bsl.contains("OrderSend("), bsl);

        // Lexer errors are checked before parsing because the parser works on the token list; each
        // failure message includes the errors, and the parser message also includes the source.
        BSLLexer lexer = new BSLLexer(bsl);
        var tokens = lexer.tokenize();
        assertFalse(lexer.hasErrors(), () -> lexer.getErrors().toString());
        BSLParser parser = new BSLParser(tokens, "GeneratedStrategy.bsl");
        parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors() + "\n" + bsl);
    }

    /** Stop loss, take profit and the average type asked for in the template wording reach the inputs. */
    @Test
    void usesTheRequestedStopsAndAverage() throws Exception {
        String bsl = generate("Buy when fast EMA crosses above slow EMA. Sell when fast EMA crosses below slow EMA. "
            + "Use 0.1 lots, 30 pips stop loss, 60 pips take profit.");
        // The exact spacing inside these input lines is part of the expected output, so changing
        // the generated layout breaks these checks.
        assertTrue(bsl.contains("input int    StopLoss = 30;"), bsl);
        assertTrue(bsl.contains("input int    TakeProfit = 60;"), bsl);
        assertTrue(bsl.contains("MA_Method = MODE_EMA;"), bsl);
    }

    /**
     * Repeats the first test's steps and returns what the panel passed to its callback, or null if
     * the callback never ran.
     */
    private static String generate(String description) throws Exception {
        AtomicReference<String> code = new AtomicReference<>();
        BSLEditorWindowTest.fx(() -> {
            AIAssistantPanel panel = new AIAssistantPanel(code::set);
            panel.getChildren().stream().filter(TextArea.class::isInstance).map(TextArea.class::cast).findFirst()
                .orElseThrow().setText(description);
            panel.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().contains("Generate")).findFirst().orElseThrow().fire();
            return null;
        });
        return code.get();
    }
}
