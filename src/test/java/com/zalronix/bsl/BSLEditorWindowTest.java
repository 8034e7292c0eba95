/*
 * Opens real BSLEditorWindow instances on the JavaFX thread and drives them only through menu
 * items, scene-graph lookups and synthesized events. Templates are created, saved into the Trading
 * folder, reopened from a second window's navigator by double click, and compiled. The tests also
 * check a broken file's first error line, undo and redo, and AI generation after every tab is
 * closed. All window work goes through fx, which other test classes in the package reuse. For the
 * whole class, user.home points at a fresh temp directory.
 */
package com.zalronix.bsl;

import com.zalronix.bsl.editor.AIAssistantPanel;
import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.bsl.editor.components.EditorTab;
import com.zalronix.bsl.editor.components.ErrorsPanel;
import com.zalronix.bsl.editor.components.OutputPanel;
import com.zalronix.bsl.editor.components.ProjectNavigator;
import com.zalronix.platform.PlatformPaths;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The BSL editor creates files from its templates, saves them under the Trading folder, reopens
 * them from its navigator, and Compile lists the parse errors of a broken file.
 */
class BSLEditorWindowTest {

    /**
     * Holds the real user.home so restore can put it back after all tests in the class have run.
     */
    private static String savedHome;

    @BeforeAll
    static void start() throws Exception {
        savedHome = System.getProperty("user.home");
        // Set before any window opens, so anything resolved from user.home during these tests
        // lands in a fresh temp directory.
        System.setProperty("user.home", Files.createTempDirectory("bsleditor").toString());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", savedHome);
    }

    /**
     * Runs the action on the JavaFX application thread and blocks the caller until it finishes. A
     * thrown assertion or exception completes the future exceptionally, so get rethrows it wrapped
     * in an ExecutionException. A hang fails with TimeoutException after 30 seconds.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Fires the first item whose text equals the given text. Only each top-level menu's direct
     * items are searched, so items inside nested submenus are never matched. The test fails if
     * nothing matches.
     */
    static void menu(BSLEditorWindow w, String text) {
        MenuBar bar = (MenuBar) w.getScene().getRoot().lookup(".menu-bar");
        for (Menu m : bar.getMenus()) {
            for (MenuItem item : m.getItems()) {
                if (text.equals(item.getText())) {
                    item.fire();
                    return;
                }
            }
        }
        fail("no menu item " + text);
    }

    /**
     * Returns the first node of the given type anywhere under the window's root, and throws
     * NoSuchElementException if there is none.
     */
    private static <T extends Node> T find(BSLEditorWindow w, Class<T> type) {
        return w.getScene().getRoot().lookupAll("*").stream().filter(type::isInstance).map(type::cast)
            .findFirst().orElseThrow();
    }

    /**
     * Picks the first tab pane whose selected tab holds an EditorTab, skipping panes whose
     * selection shows other content; with no open editor tab it throws NoSuchElementException.
     */
    static EditorTab currentEditor(BSLEditorWindow w) {
        TabPane tabs = w.getScene().getRoot().lookupAll(".tab-pane").stream().map(TabPane.class::cast)
            .filter(t -> t.getSelectionModel().getSelectedItem() != null
                && t.getSelectionModel().getSelectedItem().getContent() instanceof EditorTab)
            .findFirst().orElseThrow();
        return (EditorTab) tabs.getSelectionModel().getSelectedItem().getContent();
    }

    /** Compiles the current tab; returns the number of errors listed. */
    private static int compile(BSLEditorWindow w) {
        menu(w, "Compile");
        // The error count is read immediately after firing Compile, so compilation is expected to
        // finish inside the menu action.
        return find(w, ErrorsPanel.class).getErrorCount();
    }

    @Test
    void templatesSaveReopenAndCompile() throws Exception {
        // Each pair is a menu item text and the Trading subfolder its file goes to; for example,
        // New Script is saved as Trading/Scripts/MyScripts.bsl.
        String[][] kinds = {{"New Expert Advisor", "Experts"}, {"New Indicator", "Indicators"}, {"New Script", "Scripts"}};

        BSLEditorWindow first = fx(BSLEditorWindow::open);
        // The navigator's root is the editor's Trading folder.
        File trading = fx(() -> (File) ((TreeView<?>) find(first, ProjectNavigator.class).lookup(".tree-view"))
            .getRoot().getValue());
        // Only the folder name is compared, not the full path.
        assertEquals(new File(PlatformPaths.getAppDataDir(), "Trading").getName(), trading.getName());
        for (String[] kind : kinds) {
            File file = new File(new File(trading, kind[1]), "My" + kind[1] + ".bsl");
            fx(() -> {
                menu(first, kind[0]);
                // Points the freshly created tab at the target file so that Save writes it to that
                // path.
                currentEditor(first).setFile(file);
                menu(first, "Save");
                return null;
            });
            assertTrue(file.isFile(), "saved " + file);
        }

        // A second window must find the saved files on disk through its own navigator, independent
        // of the first window's open tabs.
        BSLEditorWindow second = fx(BSLEditorWindow::open);
        for (String[] kind : kinds) {
            File file = new File(new File(trading, kind[1]), "My" + kind[1] + ".bsl");
            int errors = fx(() -> {
                TreeView<?> tree = (TreeView<?>) find(second, ProjectNavigator.class).lookup(".tree-view");
                TreeItem<?> item = findItem(tree.getRoot(), file);
                assertNotNull(item, "navigator shows " + file);
                tree.getSelectionModel().clearSelection();
                selectItem(tree, item);
                // A synthesized primary-button double click (click count 2) on the tree is what
                // opens the selected item; afterwards the current editor must hold exactly that
                // file.
                Event.fireEvent(tree, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
                assertEquals(file, currentEditor(second).getFile());
                return compile(second);
            });
            // Every template must compile with zero errors, and the output panel must report
            // success.
            assertEquals(0, errors, kind[1] + " template");
            String output = fx(() -> ((TextArea) find(second, OutputPanel.class).lookup(".text-area")).getText());
            assertTrue(output.contains("Compilation successful!"), output);
        }
        fx(() -> { first.close(); second.close(); return null; });
        for (String[] kind : kinds) {
            new File(new File(trading, kind[1]), "My" + kind[1] + ".bsl").delete();
        }
    }

    @Test
    void compileListsParseErrorsOfABrokenFile() throws Exception {
        BSLEditorWindow w = fx(BSLEditorWindow::open);
        int errors = fx(() -> {
            menu(w, "New Script");
            currentEditor(w).setContent("void OnTick() {\n    double x = 1.0\n    Print(x);\n}\n");
            return compile(w);
        });
        assertTrue(errors > 0);
        // Takes the line of the first row in the errors table, or -1 when the table is empty.
        int line = fx(() -> ((javafx.scene.control.TableView<?>) find(w, ErrorsPanel.class).lookup(".table-view"))
            .getItems().stream().map(e -> ((ErrorsPanel.ErrorEntry) e).getLine()).findFirst().orElse(-1));
        assertEquals(3, line, "the missing ';' is reported where the next statement starts");
        fx(() -> { w.close(); return null; });
    }

    @Test
    void undoAndRedoStepThroughTypedText() throws Exception {
        BSLEditorWindow w = fx(BSLEditorWindow::open);
        String[] texts = fx(() -> {
            menu(w, "New Script");
            EditorTab tab = currentEditor(w);
            // Applying CSS builds the tab's skin, so the lookup below can reach its TextArea.
            tab.applyCss();
            TextArea area = (TextArea) tab.lookup(".text-area");
            String before = area.getText();
            // appendText is a single edit, so one Undo should remove all of it and one Redo should
            // bring all of it back.
            area.appendText("// typed");
            String typed = area.getText();
            menu(w, "Undo");
            String undone = area.getText();
            menu(w, "Redo");
            return new String[]{before, typed, undone, area.getText()};
        });
        assertEquals(texts[0], texts[2], "Undo restores the text before typing");
        assertEquals(texts[1], texts[3], "Redo brings the typed text back");
        fx(() -> { w.close(); return null; });
    }

    @Test
    void generatedCodeOpensInANewTabAfterTheLastTabCloses() throws Exception {
        BSLEditorWindow w = fx(BSLEditorWindow::open);
        String code = fx(() -> {
            menu(w, "New Script");
            // After Close All no editor tab is open, so currentEditor below only succeeds if
            // generation opens a new tab for the code.
            menu(w, "Close All");
            AIAssistantPanel panel = find(w, AIAssistantPanel.class);
            ((TextArea) panel.lookup(".text-area")).setText("Buy when RSI is below 30, sell when RSI is above 70.");
            panel.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().contains("Generate")).findFirst().orElseThrow().fire();
            return currentEditor(w).getContent();
        });
        assertTrue(code.contains("iRSI("), code);
        fx(() -> { w.close(); return null; });
    }

    /**
     * Raw types let a TreeItem<?> be selected in a TreeView<?>, which the wildcard types alone
     * would not allow.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void selectItem(TreeView tree, TreeItem item) {
        tree.getSelectionModel().select(item);
    }

    /**
     * Depth-first search that compares each item's value with the file using equals; returns null
     * when nothing under this item matches.
     */
    private static TreeItem<?> findItem(TreeItem<?> item, File file) {
        if (file.equals(item.getValue())) return item;
        for (TreeItem<?> child : item.getChildren()) {
            TreeItem<?> found = findItem(child, file);
            if (found != null) return found;
        }
        return null;
    }
}
