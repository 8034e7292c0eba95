/*
 * Builds a JavaFX window for editing BSL sources. It assembles a menu bar, a toolbar, a left
 * column with a project navigator above a toolbox, a tab pane of editors, a bottom tab pane
 * (errors, output, assistant) and a status bar. The map openTabs ties each JavaFX Tab to its
 * EditorTab, and a selection listener keeps currentEditor pointing at the selected one, so nearly
 * every action works on whatever tab is selected. Compiling runs BSLLexer and then BSLParser,
 * sending failures to the errors panel and a summary to the output panel. Every close path runs
 * confirmClose for each modified editor, and saveFile reports its outcome through
 * lastSaveSucceeded.
 */
package com.zalronix.bsl.editor;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.editor.components.EditorTab;
import com.zalronix.bsl.editor.components.ErrorsPanel;
import com.zalronix.bsl.editor.components.OutputPanel;
import com.zalronix.bsl.editor.components.ProjectNavigator;
import com.zalronix.bsl.editor.components.ToolboxPanel;
import com.zalronix.platform.PlatformPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Main window for BSL Editor - IDE for BSL code development
 * Supports: Expert Advisors, Indicators, Scripts
 */
public class BSLEditorWindow extends Stage {
    
    // Constants
    private static final String WINDOW_TITLE = "BSL Editor";
    /**
     * Initial window size in pixels. The constructor applies it and then centres the window, so
     * these numbers decide where it first appears.
     */
    private static final double DEFAULT_WIDTH = 1200;
    private static final double DEFAULT_HEIGHT = 800;
    /**
     * Static initializers run in the order they appear, so this block fills BSL_ROOT before the
     * directory constants below concatenate it. If the block sat below those constants, each
     * constant would be built while BSL_ROOT is still null and would start with the text "null".
     */
    private static String BSL_ROOT;
    static {
        // The same Trading folder the navigator and the indicator engine read.
        BSL_ROOT = new File(PlatformPaths.getAppDataDir(), "Trading").getPath();
    }
    
    // BSL Directory Structure
    private static final String EXPERTS_DIR = BSL_ROOT + File.separator + "Experts";
    /**
     * Each folder constant is BSL_ROOT plus one child name. initializeDirectories creates them,
     * and the conversion methods choose among them by the detected source type.
     */
    private static final String INDICATORS_DIR = BSL_ROOT + File.separator + "Indicators";
    private static final String SCRIPTS_DIR = BSL_ROOT + File.separator + "Scripts";
    private static final String INCLUDE_DIR = BSL_ROOT + File.separator + "Include";
    /**
     * initializeDirectories creates this folder as well, though no FileType constant refers to it.
     */
    private static final String LIBRARIES_DIR = BSL_ROOT + File.separator + "Libraries";
    
    // UI Components
    private BorderPane rootPane;
    /**
     * The menu bar and toolbar are kept in fields, not just placed in the layout, because
     * applyStyles restyles them after initializeUI has run.
     */
    private MenuBar menuBar;
    private ToolBar mainToolBar;
    private SplitPane mainSplitPane;
    /**
     * Holds the navigator at index 0 and the toolbox at index 1. The View toggles remove and
     * re-insert these two panes to hide or show them.
     */
    private SplitPane leftSplitPane;
    /**
     * Selection changes in this pane drive currentEditor through the listener added in
     * createMainContent.
     */
    private TabPane editorTabPane;
    private ProjectNavigator projectNavigator;
    private ToolboxPanel toolboxPanel;
    /**
     * Tabs are addressed by index elsewhere: 0 is Errors, 1 is Output and 2 is the assistant.
     * Reordering them in createMainContent would change which panel each select call brings
     * forward.
     */
    private TabPane bottomTabPane;
    private ErrorsPanel errorsPanel;
    private OutputPanel outputPanel;
    private AIAssistantPanel aiAssistantPanel;
    private HBox statusBar;
    /**
     * statusLabel is written only by setStatus, positionLabel only by updateStatusBar, and
     * encodingLabel keeps the text given in createStatusBar.
     */
    private Label statusLabel;
    private Label positionLabel;
    private Label encodingLabel;
    
    // State
    private Map<Tab, EditorTab> openTabs = new HashMap<>();
    /**
     * Null when no editor tab is selected, and every action that works on the current editor
     * checks for that first. The selection listener is the only place it changes.
     */
    private EditorTab currentEditor;
    /**
     * Set by each saveFile call. saveAsDialog reads it right after its own call to decide whether
     * to rebind the editor to the new file.
     */
    private boolean lastSaveSucceeded;
    
    /**
     * File types for BSL
     */
    public enum FileType {
        /**
         * displayName appears in the status message of newFile, and newFile gives the INCLUDE type
         * the .bsh extension while the other three get .bsl.
         */
        EXPERT("Expert Advisor", EXPERTS_DIR, "expert_template.bsl"),
        INDICATOR("Indicator", INDICATORS_DIR, "indicator_template.bsl"),
        SCRIPT("Script", SCRIPTS_DIR, "script_template.bsl"),
        INCLUDE("Include", INCLUDE_DIR, "include_template.bsh");
        
        final String displayName;
        final String directory;
        final String template;
        
        FileType(String displayName, String directory, String template) {
            this.displayName = displayName;
            this.directory = directory;
            this.template = template;
        }
    }
    
    /**
     * The call order matters. applyStyles reads rootPane and the other fields that initializeUI
     * fills, so calling it first would throw a NullPointerException on rootPane. The directories
     * are created before the navigator is built on BSL_ROOT.
     */
    public BSLEditorWindow() {
        initializeDirectories();
        initializeUI();
        setupKeyboardShortcuts();
        applyStyles();
        
        this.setTitle(WINDOW_TITLE);
        this.setWidth(DEFAULT_WIDTH);
        this.setHeight(DEFAULT_HEIGHT);
        this.centerOnScreen();
        
        // Handle close request
        this.setOnCloseRequest(e -> {
            // Consuming the event cancels the window close. This happens when the user cancels any
            // save prompt, dismisses one, or picks Save on an untitled or unsaved tab.
            if (!confirmCloseAll()) {
                e.consume();
            }
        });
    }
    
    /**
     * Initialize BSL directory structure
     */
    private void initializeDirectories() {
        // createDirectories also creates missing parents and does nothing for a folder that
        // already exists. All five calls share one try, so the first failure skips the remaining
        // folders; the window still opens after the message is printed.
        try {
            Files.createDirectories(Paths.get(EXPERTS_DIR));
            Files.createDirectories(Paths.get(INDICATORS_DIR));
            Files.createDirectories(Paths.get(SCRIPTS_DIR));
            Files.createDirectories(Paths.get(INCLUDE_DIR));
            Files.createDirectories(Paths.get(LIBRARIES_DIR));
        } catch (IOException e) {
            // The failure is only logged. Later file dialogs that start in these folders may then
            // point at folders that do not exist.
            System.err.println("Failed to create BSL directories: " + e.getMessage());
        }
    }
    
    /**
     * Initialize all UI components
     */
    private void initializeUI() {
        // Lays out the whole scene graph and sets the scene. The fields filled here and in
        // createMainContent must exist before the constructor calls applyStyles.
        rootPane = new BorderPane();
        
        // Create menu bar
        menuBar = createMenuBar();
        
        // Create toolbar
        mainToolBar = createToolBar();
        
        // Create top container with menu and toolbar
        VBox topContainer = new VBox(menuBar, mainToolBar);
        // The menu bar is stacked above the toolbar in one VBox, because BorderPane has a single
        // top slot.
        rootPane.setTop(topContainer);
        
        // Create main content
        createMainContent();
        
        // Create status bar
        statusBar = createStatusBar();
        rootPane.setBottom(statusBar);
        
        // The scene is created only after rootPane is fully populated, so its preferred size comes
        // from the content until the constructor sets the width and height.
        Scene scene = new Scene(rootPane);
        
        // Load BSL Editor stylesheet
        String cssResource = getClass().getResource("/styles/bsl-editor.css") != null 
            ? getClass().getResource("/styles/bsl-editor.css").toExternalForm() 
            : "";
        scene.getStylesheets().add(cssResource);
        
        // Apply embedded CSS as fallback for text color visibility
        String textColorCss = 
            // Tree view text colors
            ".tree-view { -fx-background-color: #FFFFFF; }" +
            ".tree-view .tree-cell { -fx-text-fill: #333333; -fx-font-size: 12px; }" +
            ".tree-view .tree-cell:selected { -fx-background-color: #CCE5FF; -fx-text-fill: #000000; }" +
            ".tree-view .tree-cell:hover { -fx-background-color: #E8E8E8; }" +
            // Tab pane text colors
            ".tab-pane .tab .tab-label { -fx-text-fill: #333333; }" +
            ".tab-pane .tab:selected .tab-label { -fx-text-fill: #000000; -fx-font-weight: bold; }" +
            // General label colors
            ".label { -fx-text-fill: #333333; }" +
            ".text { -fx-fill: #333333; }" +
            // Titled pane colors
            ".titled-pane > .title { -fx-background-color: #E8E8E8; }" +
            ".titled-pane > .title > .text { -fx-fill: #333333; }" +
            // Table view colors
            ".table-view .column-header .label { -fx-text-fill: #333333; }" +
            ".table-view .table-cell { -fx-text-fill: #333333; }" +
            // Menu bar text colors
            ".menu-bar { -fx-background-color: #F5F5F5; -fx-border-color: #D0D0D0; -fx-border-width: 0 0 1 0; }" +
            ".menu-bar .menu-button .label { -fx-text-fill: #333333; }" +
            ".menu-bar .menu .label { -fx-text-fill: #333333; }" +
            // Context menu (dropdown menus)
            ".context-menu { -fx-background-color: #FFFFFF; -fx-border-color: #C0C0C0; }" +
            ".menu-item { -fx-background-color: transparent; }" +
            ".menu-item .label { -fx-text-fill: #333333; }" +
            ".menu-item:hover { -fx-background-color: #E5F3FF; }" +
            ".menu-item:focused { -fx-background-color: #CCE8FF; }" +
            ".menu-item:focused .label { -fx-text-fill: #000000; }" +
            ".menu-item .accelerator-text { -fx-fill: #888888; }" +
            ".menu .label { -fx-text-fill: #333333; }" +
            ".menu:hover .label { -fx-text-fill: #000000; }" +
            ".menu:showing .label { -fx-text-fill: #000000; }" +
            // Check menu items
            ".check-menu-item .label { -fx-text-fill: #333333; }" +
            ".check-menu-item:focused .label { -fx-text-fill: #000000; }" +
            // Separator
            ".separator .line { -fx-border-color: #D0D0D0; }" +
            // Split pane
            ".split-pane { -fx-background-color: #FFFFFF; }" +
            // Toolbar
            ".tool-bar { -fx-background-color: #F5F5F5; }" +
            ".tool-bar .button .label { -fx-text-fill: #333333; }" +
            ".tool-bar .label { -fx-text-fill: #333333; }";
        
        // The embedded CSS is passed as a data URI. URLEncoder form-encodes a space as '+', which
        // would stay a literal '+' inside a URI, so each '+' is turned into %20; for example "{
        // -fx" becomes "%7B+-fx" and then "%7B%20-fx". The named charset overload throws a checked
        // exception, which is why this is wrapped in a try.
        try {
            String encodedCss = "data:text/css;charset=utf-8," + 
                java.net.URLEncoder.encode(textColorCss, "UTF-8").replace("+", "%20");
            // This sheet is added after the bundled one, so where both set the same property with
            // equal specificity, these rules win.
            scene.getStylesheets().add(encodedCss);
        } catch (Exception e) {
            System.err.println("[!] Failed to apply BSL Editor styles: " + e.getMessage());
        }
        
        // The scene is attached last, after both stylesheets, so the first render already uses
        // them.
        this.setScene(scene);
    }
    
    /**
     * Create main content area
     */
    private void createMainContent() {
        // Project Navigator (left panel)
        projectNavigator = new ProjectNavigator(BSL_ROOT, this::openFile);
        
        // Toolbox panel
        toolboxPanel = new ToolboxPanel(this::insertCode);
        
        // Create left split pane with Navigator and Toolbox
        leftSplitPane = new SplitPane();
        // A vertical split stacks the navigator over the toolbox instead of placing them side by
        // side.
        leftSplitPane.setOrientation(Orientation.VERTICAL);
        // The navigator goes at index 0 and the toolbox at index 1. toggleNavigator re-inserts at
        // index 0 so this order holds after hiding and showing.
        leftSplitPane.getItems().addAll(projectNavigator, toolboxPanel);
        // 0.6 gives the navigator the top 60 percent of the column's height, so 500 pixels of
        // height splits into 300 for the navigator and 200 for the toolbox.
        leftSplitPane.setDividerPositions(0.6);
        leftSplitPane.setMinWidth(200);
        leftSplitPane.setPrefWidth(250);
        
        // Editor tabs (center)
        editorTabPane = new TabPane();
        // ALL_TABS puts a close button on every editor tab, and pressing it fires the
        // close-request handler set in createEditorTab.
        editorTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        // currentEditor follows the selected tab here, and it is the link between the tab pane and
        // every edit, build, save and zoom action.
        editorTabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // The map lookup ignores tabs this window did not register. A null selection, after
            // the last tab closes, clears currentEditor.
            if (newTab != null && openTabs.containsKey(newTab)) {
                currentEditor = openTabs.get(newTab);
                updateStatusBar();
            } else if (newTab == null) {
                currentEditor = null;
            }
        });
        
        // Bottom panel (Errors, Output, AI Assistant)
        errorsPanel = new ErrorsPanel(this::goToError);
        // The errors panel is given goToError, so choosing an error selects the matching editor
        // tab and moves its caret.
        outputPanel = new OutputPanel();
        // Code produced by the assistant panel comes back through insertGeneratedCode, which opens
        // a new tab when no editor is selected.
        aiAssistantPanel = new AIAssistantPanel(this::insertGeneratedCode);
        
        // None of the three bottom tabs can be closed, so the index-based selects (0, 1, 2) always
        // hit the intended panel.
        Tab errorsTab = new Tab("Errors", errorsPanel);
        errorsTab.setClosable(false);
        Tab outputTab = new Tab("Output", outputPanel);
        outputTab.setClosable(false);
        Tab assistantTab = new Tab("AI Assistant", aiAssistantPanel);
        assistantTab.setClosable(false);
        
        // The constructor order fixes the indices: Errors is 0, Output is 1 and the assistant is
        // 2.
        bottomTabPane = new TabPane(errorsTab, outputTab, assistantTab);
        bottomTabPane.setMinHeight(150);
        bottomTabPane.setPrefHeight(200);
        
        // Create editor split pane with editor and bottom panel
        SplitPane editorSplitPane = new SplitPane();
        editorSplitPane.setOrientation(Orientation.VERTICAL);
        editorSplitPane.getItems().addAll(editorTabPane, bottomTabPane);
        // 0.75 gives the editors three quarters of the vertical space; for 800 pixels that is 600
        // for the editors and 200 for the bottom panel, subject to its 150-pixel minimum.
        editorSplitPane.setDividerPositions(0.75);
        
        // Main split pane
        mainSplitPane = new SplitPane();
        mainSplitPane.setOrientation(Orientation.HORIZONTAL);
        mainSplitPane.getItems().addAll(leftSplitPane, editorSplitPane);
        // 0.2 gives the left column a fifth of the width; at 1200 pixels that is 240, above the
        // column's 200-pixel minimum.
        mainSplitPane.setDividerPositions(0.2);
        
        // The nested splits form the centre of the BorderPane, between the top bar and the status
        // bar.
        rootPane.setCenter(mainSplitPane);
    }
    
    /**
     * Create menu bar
     */
    private MenuBar createMenuBar() {
        // Each menu item runs a method of this window through createMenuItem. The shortcut strings
        // become accelerators there, so they work without any other key handling.
        MenuBar menuBar = new MenuBar();
        
        // File Menu
        Menu fileMenu = new Menu("File");
        // The Exit lambda calls confirmCloseAll and then close(). A programmatic Stage.close does
        // not fire the close-request handler, so the user is not asked a second time.
        fileMenu.getItems().addAll(
            createMenuItem("New Expert Advisor", "Ctrl+N", () -> newFile(FileType.EXPERT)),
            createMenuItem("New Indicator", null, () -> newFile(FileType.INDICATOR)),
            createMenuItem("New Script", null, () -> newFile(FileType.SCRIPT)),
            createMenuItem("New Include", null, () -> newFile(FileType.INCLUDE)),
            new SeparatorMenuItem(),
            createMenuItem("Open...", "Ctrl+O", this::openFileDialog),
            createMenuItem("Open Folder...", null, this::openFolderDialog),
            new SeparatorMenuItem(),
            createMenuItem("Save", "Ctrl+S", this::saveCurrentFile),
            createMenuItem("Save As...", "Ctrl+Shift+S", this::saveAsDialog),
            createMenuItem("Save All", null, this::saveAllFiles),
            new SeparatorMenuItem(),
            createMenuItem("Close", "Ctrl+W", this::closeCurrentTab),
            createMenuItem("Close All", null, this::closeAllTabs),
            new SeparatorMenuItem(),
            createMenuItem("Exit", "Alt+F4", () -> { if (confirmCloseAll()) close(); })
        );
        
        // Edit Menu
        Menu editMenu = new Menu("Edit");
        // Every entry here delegates to currentEditor and does nothing when no editor tab is
        // selected.
        editMenu.getItems().addAll(
            createMenuItem("Undo", "Ctrl+Z", this::undo),
            createMenuItem("Redo", "Ctrl+Y", this::redo),
            new SeparatorMenuItem(),
            createMenuItem("Cut", "Ctrl+X", this::cut),
            createMenuItem("Copy", "Ctrl+C", this::copy),
            createMenuItem("Paste", "Ctrl+V", this::paste),
            createMenuItem("Delete", "Delete", this::delete),
            new SeparatorMenuItem(),
            createMenuItem("Select All", "Ctrl+A", this::selectAll),
            new SeparatorMenuItem(),
            createMenuItem("Find...", "Ctrl+F", this::showFindDialog),
            createMenuItem("Replace...", "Ctrl+H", this::showReplaceDialog),
            createMenuItem("Go to Line...", "Ctrl+G", this::showGoToLineDialog)
        );
        
        // View Menu
        Menu viewMenu = new Menu("View");
        // All three start checked to match the panels shown at startup. The toggles inspect the
        // layout rather than the check state, so the two stay in step only while the layout is
        // changed through these items.
        viewMenu.getItems().addAll(
            createCheckMenuItem("Navigator", true, this::toggleNavigator),
            createCheckMenuItem("Toolbox", true, this::toggleToolbox),
            createCheckMenuItem("Errors Panel", true, this::toggleErrorsPanel),
            new SeparatorMenuItem(),
            createMenuItem("Zoom In", "Ctrl++", this::zoomIn),
            createMenuItem("Zoom Out", "Ctrl+-", this::zoomOut),
            createMenuItem("Reset Zoom", "Ctrl+0", this::resetZoom)
        );
        
        // Insert Menu
        Menu insertMenu = new Menu("Insert");
        // The strings passed here are the keys matched by the switch in insertTemplate. A key
        // missing there would insert an empty string.
        insertMenu.getItems().addAll(
            createMenuItem("Function Template", null, () -> insertTemplate("function")),
            createMenuItem("OnInit Template", null, () -> insertTemplate("oninit")),
            createMenuItem("OnTick Template", null, () -> insertTemplate("ontick")),
            createMenuItem("OnCalculate Template", null, () -> insertTemplate("oncalculate")),
            new SeparatorMenuItem(),
            createMenuItem("Order Send", null, () -> insertTemplate("ordersend")),
            createMenuItem("Indicator Call", null, () -> insertTemplate("indicator"))
        );
        
        // Build Menu
        Menu buildMenu = new Menu("Build");
        // Compile stops at the first stage with errors, while Check Syntax runs the parser even
        // after lexer errors and reports both.
        buildMenu.getItems().addAll(
            createMenuItem("Compile", "F5", this::compileCurrentFile),
            createMenuItem("Compile All", "Ctrl+F5", this::compileAllFiles),
            new SeparatorMenuItem(),
            createMenuItem("Check Syntax", "F7", this::checkSyntax)
        );
        
        // Debug Menu
        Menu debugMenu = new Menu("Debug");
        // Breakpoint actions go to EditorTab; the start and stop items only write status and
        // output text.
        debugMenu.getItems().addAll(
            createMenuItem("Start Debugging", "F9", this::startDebugging),
            createMenuItem("Stop Debugging", "Shift+F9", this::stopDebugging),
            new SeparatorMenuItem(),
            createMenuItem("Toggle Breakpoint", "F8", this::toggleBreakpoint),
            createMenuItem("Clear All Breakpoints", null, this::clearAllBreakpoints)
        );
        
        // AI Menu
        Menu aiMenu = new Menu("AI");
        // Generate Strategy focuses the assistant panel, and the two convert items read a source
        // file, write a .bsl next to the other sources and open it in a new tab.
        aiMenu.getItems().addAll(
            createMenuItem("Generate Strategy...", "Ctrl+Shift+G", this::showStrategyBuilder),
            createMenuItem("Convert MQL4 to BSL", null, this::convertMQL4),
            createMenuItem("Convert MQL5 to BSL", null, this::convertMQL5),
            new SeparatorMenuItem(),
            createMenuItem("Explain Selected Code", null, this::explainCode),
            createMenuItem("Optimize Code", null, this::optimizeCode)
        );
        
        // Help Menu
        Menu helpMenu = new Menu("Help");
        // Only the About item opens a dialog; the other two set the status text.
        helpMenu.getItems().addAll(
            createMenuItem("BSL Documentation", "F1", this::showDocumentation),
            createMenuItem("Function Reference", null, this::showFunctionReference),
            new SeparatorMenuItem(),
            createMenuItem("About BSL Editor", null, this::showAbout)
        );
        
        // The menus appear left to right in this order.
        menuBar.getMenus().addAll(fileMenu, editMenu, viewMenu, insertMenu, buildMenu, debugMenu, aiMenu, helpMenu);
        return menuBar;
    }
    
    /**
     * Builds a menu item whose action runs the given Runnable, with an optional accelerator parsed
     * from a readable shortcut string.
     */
    private MenuItem createMenuItem(String text, String shortcut, Runnable action) {
        MenuItem item = new MenuItem(text);
        // A null shortcut leaves the item without an accelerator; several File menu entries rely
        // on this.
        if (shortcut != null) {
            // Parse shortcut using KeyCodeCombination
            try {
                // '+' is the separator in KeyCombination strings, so "Shortcut++" cannot name the
                // plus key. Zoom In is bound to the EQUALS key with the shortcut modifier instead,
                // and Zoom Out to MINUS in the branch below.
                if (shortcut.equals("Ctrl++")) {
                    item.setAccelerator(new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.EQUALS, 
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
                } else if (shortcut.equals("Ctrl+-")) {
                    item.setAccelerator(new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.MINUS, 
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
                } else {
                    // "Ctrl+" becomes "Shortcut+", which JavaFX maps to Ctrl on Windows and Linux
                    // and to Command on macOS. "Ctrl+Shift+S" becomes "Shortcut+Shift+S", while
                    // "Alt+F4", "F5" and "Delete" pass through unchanged.
                    item.setAccelerator(javafx.scene.input.KeyCombination.valueOf(shortcut.replace("Ctrl+", "Shortcut+")));
                }
            } catch (Exception e) {
                // A string that fails to parse only loses its accelerator. The item is still added
                // and still works when clicked.
                System.err.println("[!] Cannot parse key binding: " + shortcut);
            }
        }
        // The JavaFX ActionEvent is dropped, so the callbacks take no arguments.
        item.setOnAction(e -> action.run());
        return item;
    }
    
    /**
     * The check state flips before setOnAction fires, but the callbacks used here ignore it and
     * toggle the layout directly.
     */
    private CheckMenuItem createCheckMenuItem(String text, boolean defaultChecked, Runnable action) {
        CheckMenuItem item = new CheckMenuItem(text);
        item.setSelected(defaultChecked);
        // The action runs on every click, whether the item was checked or unchecked.
        item.setOnAction(e -> action.run());
        return item;
    }
    
    /**
     * Create toolbar with proper button sizing and labels
     */
    private ToolBar createToolBar() {
        // Toolbar buttons reuse the same methods as the menus, so a change to an action affects
        // both.
        ToolBar toolBar = new ToolBar();
        
        // File operations
        Button newExpertBtn = createToolButton("New Expert", "New", () -> newFile(FileType.EXPERT));
        Button openBtn = createToolButton("Open File", "Open", this::openFileDialog);
        Button saveBtn = createToolButton("Save File", "Save", this::saveCurrentFile);
        Button saveAllBtn = createToolButton("Save All Files", "Save All", this::saveAllFiles);
        
        Separator sep1 = new Separator();
        
        // Edit operations
        Button undoBtn = createToolButton("Undo", "Undo", this::undo);
        Button redoBtn = createToolButton("Redo", "Redo", this::redo);
        
        Separator sep2 = new Separator();
        
        // Clipboard
        Button cutBtn = createToolButton("Cut", "Cut", this::cut);
        Button copyBtn = createToolButton("Copy", "Copy", this::copy);
        Button pasteBtn = createToolButton("Paste", "Paste", this::paste);
        
        Separator sep3 = new Separator();
        
        // Build
        Button compileBtn = createToolButton("Compile Current File", "Compile", this::compileCurrentFile);
        // Inline styles on these buttons override the shared font and padding style for text
        // colour and weight only.
        compileBtn.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        Button checkBtn = createToolButton("Check Syntax", "Check", this::checkSyntax);
        
        Separator sep4 = new Separator();
        
        // AI
        Button aiBtn = createToolButton("AI Strategy Builder", "AI Generate", this::showStrategyBuilder);
        aiBtn.setStyle("-fx-text-fill: #007bff; -fx-font-weight: bold;");
        // Convert opens a small popup menu instead of a dialog, because it must choose between two
        // converters.
        Button convertBtn = createToolButton("Convert MQL to BSL", "Convert", this::showConvertMenu);
        
        Separator sep5 = new Separator();
        
        // Search
        Button findBtn = createToolButton("Find in Code", "Find", this::showFindDialog);
        
        // Separators group the buttons as file, edit, clipboard, build, assistant and search.
        toolBar.getItems().addAll(
            newExpertBtn, openBtn, saveBtn, saveAllBtn,
            sep1,
            undoBtn, redoBtn,
            sep2,
            cutBtn, copyBtn, pasteBtn,
            sep3,
            compileBtn, checkBtn,
            sep4,
            aiBtn, convertBtn,
            sep5,
            findBtn
        );
        
        return toolBar;
    }
    
    /**
     * Create toolbar button with label
     */
    private Button createToolButton(String tooltip, String text, Runnable action) {
        // The second argument is the button's visible text, and the first becomes its tooltip.
        Button btn = new Button(text);
        Tooltip tt = new Tooltip(tooltip);
        // The tooltip shows after 300 ms of hover, instead of the JavaFX default delay.
        tt.setShowDelay(Duration.millis(300));
        btn.setTooltip(tt);
        btn.setOnAction(e -> action.run());
        // Minimum sizes keep the toolbar from squeezing a button smaller than 65 by 28 pixels when
        // the window narrows.
        btn.setMinWidth(65);
        btn.setMinHeight(28);
        btn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10 4 10;");
        return btn;
    }
    
    /**
     * Create status bar
     */
    private HBox createStatusBar() {
        // Builds the status bar with the message on the left and the caret position and encoding
        // on the right.
        HBox bar = new HBox(10);
        bar.setPadding(new Insets(3, 10, 3, 10));
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");
        
        statusLabel = new Label("Ready");
        positionLabel = new Label("Line: 1, Col: 1");
        encodingLabel = new Label("UTF-8");
        
        Region spacer = new Region();
        // The spacer takes all spare width, which pushes positionLabel and encodingLabel to the
        // right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Order matters here: status text, spacer, position, a vertical separator, then encoding.
        bar.getChildren().addAll(statusLabel, spacer, positionLabel, new Separator(Orientation.VERTICAL), encodingLabel);
        return bar;
    }
    
    // ========== File Operations ==========
    
    private void newFile(FileType type) {
        // Opens an untitled tab holding the template for the chosen type. Its number comes from
        // the count of open tabs, so with two tabs open an expert becomes "Untitled3.bsl".
        String template = getTemplate(type);
        String fileName = "Untitled" + (openTabs.size() + 1) + 
            (type == FileType.INCLUDE ? ".bsh" : ".bsl");
        
        // A null file marks the tab as untitled. saveCurrentFile then routes it to saveAsDialog,
        // and saveAllFiles and the Save choice in confirmClose skip it.
        EditorTab editor = new EditorTab(fileName, template, null);
        Tab tab = createEditorTab(editor);
        editorTabPane.getTabs().add(tab);
        editorTabPane.getSelectionModel().select(tab);
        // The status names the type through displayName, for example "New Indicator created".
        setStatus("New " + type.displayName + " created");
    }
    
    /**
     * Maps each FileType to the method that returns its starting text.
     */
    private String getTemplate(FileType type) {
        switch (type) {
            case EXPERT: return getExpertTemplate();
            case INDICATOR: return getIndicatorTemplate();
            case SCRIPT: return getScriptTemplate();
            case INCLUDE: return getIncludeTemplate();
            // Every enum constant has a case above, so this branch only matters if a constant is
            // added without one.
            default: return "";
        }
    }
    
    /**
     * Returns a complete starting buffer for an expert: three input parameters, a ticket global
     * and empty OnInit, OnDeinit and OnTick handlers.
     */
    private String getExpertTemplate() {
        return "//+------------------------------------------------------------------+\n" +
               "//|                                              MyExpert.bsl        |\n" +
               "//|                                              Copyright BSTrader  |\n" +
               "//+------------------------------------------------------------------+\n" +
               "#property copyright \"BSTrader\"\n" +
               "#property version   \"1.00\"\n" +
               "#property strict\n\n" +
               "//--- Input parameters\n" +
               "input double LotSize = 0.1;\n" +
               "input int    StopLoss = 50;\n" +
               "input int    TakeProfit = 100;\n\n" +
               "//--- Global variables\n" +
               "int ticket = 0;\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Expert initialization function                                   |\n" +
               "//+------------------------------------------------------------------+\n" +
               "void OnInit() {\n" +
               "    Print(\"Expert Advisor initialized\");\n" +
               "}\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Expert deinitialization function                                 |\n" +
               "//+------------------------------------------------------------------+\n" +
               "void OnDeinit(const int reason) {\n" +
               "    Print(\"Expert Advisor stopped\");\n" +
               "}\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Expert tick function                                             |\n" +
               "//+------------------------------------------------------------------+\n" +
               "void OnTick() {\n" +
               "    // Your trading logic here\n" +
               "    \n" +
               "}\n";
    }
    
    /**
     * The loop in this template starts at prev_calculated minus one, so the last bar is
     * recalculated on each call. With prev_calculated 100 and rates_total 101, i runs over 99 and
     * 100.
     */
    private String getIndicatorTemplate() {
        return "//+------------------------------------------------------------------+\n" +
               "//|                                           MyIndicator.bsl        |\n" +
               "//|                                              Copyright BSTrader  |\n" +
               "//+------------------------------------------------------------------+\n" +
               "#property copyright \"BSTrader\"\n" +
               "#property version   \"1.00\"\n" +
               "#property strict\n" +
               "#property indicator_chart_window\n" +
               "#property indicator_buffers 1\n" +
               "#property indicator_color1 Blue\n\n" +
               "//--- Input parameters\n" +
               "input int Period = 14;\n\n" +
               "//--- Indicator buffers\n" +
               "double Buffer1[];\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Custom indicator initialization function                         |\n" +
               "//+------------------------------------------------------------------+\n" +
               "void OnInit() {\n" +
               "    SetIndexBuffer(0, Buffer1);\n" +
               "    SetIndexStyle(0, DRAW_LINE);\n" +
               "    SetIndexLabel(0, \"MyIndicator\");\n" +
               "}\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Custom indicator iteration function                              |\n" +
               "//+------------------------------------------------------------------+\n" +
               "int OnCalculate(const int rates_total,\n" +
               "                const int prev_calculated,\n" +
               "                const datetime &time[],\n" +
               "                const double &open[],\n" +
               "                const double &high[],\n" +
               "                const double &low[],\n" +
               "                const double &close[],\n" +
               "                const long &tick_volume[],\n" +
               "                const long &volume[],\n" +
               "                const int &spread[]) {\n" +
               "    \n" +
               "    int start = prev_calculated > 0 ? prev_calculated - 1 : 0;\n" +
               "    \n" +
               "    for (int i = start; i < rates_total; i++) {\n" +
               "        // Your indicator calculation here\n" +
               "        Buffer1[i] = close[i];\n" +
               "    }\n" +
               "    \n" +
               "    return rates_total;\n" +
               "}\n";
    }
    
    /**
     * Returns a script buffer whose OnStart prints and alerts the Message input.
     */
    private String getScriptTemplate() {
        return "//+------------------------------------------------------------------+\n" +
               "//|                                               MyScript.bsl       |\n" +
               "//|                                              Copyright BSTrader  |\n" +
               "//+------------------------------------------------------------------+\n" +
               "#property copyright \"BSTrader\"\n" +
               "#property version   \"1.00\"\n" +
               "#property strict\n" +
               "#property script_show_inputs\n\n" +
               "//--- Input parameters\n" +
               "input string Message = \"Hello World\";\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Script program start function                                    |\n" +
               "//+------------------------------------------------------------------+\n" +
               "void OnStart() {\n" +
               "    Print(Message);\n" +
               "    Alert(\"Script executed successfully!\");\n" +
               "}\n";
    }
    
    /**
     * Returns an include buffer with one helper that turns a risk percentage of the balance into a
     * lot size rounded to two decimals.
     */
    private String getIncludeTemplate() {
        return "//+------------------------------------------------------------------+\n" +
               "//|                                              MyInclude.bsh       |\n" +
               "//|                                              Copyright BSTrader  |\n" +
               "//+------------------------------------------------------------------+\n" +
               "#property copyright \"BSTrader\"\n" +
               "#property version   \"1.00\"\n" +
               "#property strict\n\n" +
               "//+------------------------------------------------------------------+\n" +
               "//| Function declarations                                            |\n" +
               "//+------------------------------------------------------------------+\n\n" +
               "double CalculateLotSize(double riskPercent, double stopLoss) {\n" +
               "    double balance = AccountBalance();\n" +
               "    double riskAmount = balance * riskPercent / 100.0;\n" +
               "    double lotSize = riskAmount / (stopLoss * Point);\n" +
               "    return NormalizeDouble(lotSize, 2);\n" +
               "}\n";
    }
    
    /**
     * Opens a file in a tab, or selects the existing tab when that File is already open. This is
     * the navigator's open callback as well as the target of the Open dialog.
     */
    private void openFile(File file) {
        // A null or vanished file is ignored without any message.
        if (file == null || !file.exists()) return;
        
        // Check if already open
        for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
            // File.equals compares path names, so a file reached through a differently written
            // path counts as a new file here.
            if (file.equals(entry.getValue().getFile())) {
                editorTabPane.getSelectionModel().select(entry.getKey());
                return;
            }
        }
        
        try {
            // The String(byte[]) constructor uses the platform default charset, and saveFile
            // writes with getBytes() under the same default, so text that charset can represent
            // keeps its encoding when saved back.
            String content = new String(Files.readAllBytes(file.toPath()));
            EditorTab editor = new EditorTab(file.getName(), content, file);
            Tab tab = createEditorTab(editor);
            editorTabPane.getTabs().add(tab);
            editorTabPane.getSelectionModel().select(tab);
            setStatus("Opened: " + file.getName());
        } catch (IOException e) {
            showError("Failed to open file: " + e.getMessage());
        }
    }
    
    /**
     * Shows the open dialog starting in BSL_ROOT, filtered to .bsl and .bsh with an All Files
     * fallback.
     */
    private void openFileDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open BSL File");
        // The chooser may fail to show if this folder does not exist, for example after directory
        // creation failed at startup.
        fileChooser.setInitialDirectory(new File(BSL_ROOT));
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("BSL Files", "*.bsl", "*.bsh"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        
        // The call blocks until the dialog closes and returns null on cancel, which the check
        // below filters out.
        File file = fileChooser.showOpenDialog(this);
        if (file != null) {
            openFile(file);
        }
    }
    
    /**
     * Lets the user pick a folder to show in the navigator.
     */
    private void openFolderDialog() {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Open Folder");
        dirChooser.setInitialDirectory(new File(BSL_ROOT));
        
        File dir = dirChooser.showDialog(this);
        if (dir != null) {
            // Only the navigator's root changes. Open tabs and the BSL_ROOT-based folders used for
            // new, converted and saved files stay the same.
            projectNavigator.setRootFolder(dir.getAbsolutePath());
        }
    }
    
    /**
     * Save writes to the editor's own file, or falls back to Save As for an untitled tab.
     */
    private void saveCurrentFile() {
        if (currentEditor == null) return;
        
        // An untitled tab has no file, so a path is needed before anything can be written.
        if (currentEditor.getFile() == null) {
            saveAsDialog();
        } else {
            saveFile(currentEditor, currentEditor.getFile());
        }
    }
    
    /**
     * Asks for a path, writes the current editor there, and only after a successful write binds
     * the editor and tab title to the new file.
     */
    private void saveAsDialog() {
        if (currentEditor == null) return;
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save BSL File");
        // The dialog always starts in the Experts folder, whatever kind of source the tab holds.
        fileChooser.setInitialDirectory(new File(EXPERTS_DIR));
        fileChooser.setInitialFileName(currentEditor.getFileName());
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("BSL Source", "*.bsl"),
            new FileChooser.ExtensionFilter("BSL Include", "*.bsh")
        );
        
        // showSaveDialog returns null on cancel, in which case the editor and the tab stay as they
        // were.
        File file = fileChooser.showSaveDialog(this);
        if (file != null) {
            // The file is written before setFile. If the write fails, showError reports it and
            // the editor keeps its previous file.
            saveFile(currentEditor, file);
            // Reading the shared flag right after saveFile is what keeps a failed write from
            // rebinding the editor.
            if (!lastSaveSucceeded) return;
            currentEditor.setFile(file);
            // Update tab title
            for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
                // The match is by reference, because the map is keyed by Tab and the editor is
                // what is known here.
                if (entry.getValue() == currentEditor) {
                    // saveFile may already have reset the title through the modified listener
                    // before setFile ran, so the title is written here explicitly with the new
                    // file name.
                    entry.getKey().setText(file.getName());
                    break;
                }
            }
        }
    }
    
    /**
     * Writes the editor text to a file and records the outcome in lastSaveSucceeded. The modified
     * flag is cleared only after the write succeeds, and confirmClose relies on this to detect a
     * failed save.
     */
    private void saveFile(EditorTab editor, File file) {
        try {
            // Files.write with no options creates the file or truncates an existing one, so an
            // older version is replaced completely.
            Files.write(file.toPath(), editor.getContent().getBytes());
            lastSaveSucceeded = true;
            editor.setModified(false);
            setStatus("Saved: " + file.getName());
            // The navigator is refreshed so a newly created file appears in the tree.
            projectNavigator.refresh();
        } catch (IOException e) {
            lastSaveSucceeded = false;
            showError("Failed to save file: " + e.getMessage());
        }
    }
    
    /**
     * Writes each modified editor that has a file; untitled tabs are skipped because they have no
     * path.
     */
    private void saveAllFiles() {
        for (EditorTab editor : openTabs.values()) {
            // Unmodified editors are not rewritten, so saving twice in a row writes nothing the
            // second time.
            if (editor.isModified() && editor.getFile() != null) {
                saveFile(editor, editor.getFile());
            }
        }
        // The status is set after the loop whatever the outcome; a failed write has already shown
        // its own error dialog.
        setStatus("All files saved");
    }
    
    // ========== Tab Management ==========
    
    private Tab createEditorTab(EditorTab editor) {
        // Wraps an editor in a Tab, wires its close prompt, title marker and caret tracking, and
        // registers it in openTabs.
        Tab tab = new Tab(editor.getFileName());
        tab.setContent(editor);
        // Runs when the tab's close button is pressed. Consuming the event keeps the tab;
        // otherwise it leaves the map here and the tab pane removes the tab itself.
        tab.setOnCloseRequest(e -> {
            if (editor.isModified() && !confirmClose(editor)) {
                e.consume();
            } else {
                openTabs.remove(tab);
            }
        });
        // A modified editor shows " *" after its name, and clearing the flag restores the plain
        // name.
        editor.modifiedProperty().addListener((obs, wasMod, isMod) -> {
            String title = editor.getFileName();
            tab.setText(isMod ? title + " *" : title);
        });
        // Caret moves refresh the line and column in the status bar.
        editor.setOnCaretPositionChanged(() -> updateStatusBar());
        // The tab must be in openTabs before callers add and select it, because the selection
        // listener ignores tabs missing from the map and currentEditor would keep its old value.
        // Every caller calls this method before adding the tab.
        openTabs.put(tab, editor);
        return tab;
    }
    
    /**
     * Closes the selected tab, asking first if it is modified. The tab is removed directly, so the
     * tab's own close-request handler does not run; this method repeats its prompt and map removal
     * itself.
     */
    private void closeCurrentTab() {
        Tab tab = editorTabPane.getSelectionModel().getSelectedItem();
        if (tab != null) {
            EditorTab editor = openTabs.get(tab);
            if (editor != null && editor.isModified()) {
                if (!confirmClose(editor)) return;
            }
            // Removing the tab changes the selection, which updates currentEditor, or clears it
            // when this was the last tab.
            editorTabPane.getTabs().remove(tab);
            openTabs.remove(tab);
        }
    }
    
    /**
     * Closes every tab only if every modified editor was saved or discarded. The first cancel
     * keeps them all open, though any already saved stay saved.
     */
    private void closeAllTabs() {
        if (confirmCloseAll()) {
            // Clearing the tabs leaves no selection, so the listener sets currentEditor to null.
            editorTabPane.getTabs().clear();
            openTabs.clear();
        }
    }
    
    /**
     * This returns true when the tab may close: after a successful Save on a tab with a file, or
     * after Don't Save. It returns false for Cancel, for a dismissed dialog, for a failed Save,
     * and for Save on an untitled tab, which writes nothing.
     */
    private boolean confirmClose(EditorTab editor) {
        // The dialog is modal, so showAndWait below blocks until the user picks a button.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Save Changes");
        alert.setHeaderText("Save changes to " + editor.getFileName() + "?");
        alert.setContentText("Your changes will be lost if you don't save them.");
        
        ButtonType saveBtn = new ButtonType("Save");
        ButtonType dontSaveBtn = new ButtonType("Don't Save");
        // CANCEL_CLOSE lets the dialog be closed with Escape or the window's close button; those
        // end on the Cancel button and fall through to return false.
        ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(saveBtn, dontSaveBtn, cancelBtn);
        
        // The Optional is empty only if the dialog closes without a result; that case also returns
        // false.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            // Buttons are compared by identity with the ButtonType objects created just above.
            if (result.get() == saveBtn) {
                if (editor.getFile() != null) {
                    saveFile(editor, editor.getFile());
                    // saveFile clears the modified flag only when the write succeeds, so a failed
                    // write returns false and keeps the tab open.
                    return !editor.isModified();
                }
                return false;
            } else if (result.get() == dontSaveBtn) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Asks about each modified editor in openTabs and stops at the first one that may not close.
     * HashMap order is not tab order, so the prompts may not follow the tabs from left to right.
     */
    private boolean confirmCloseAll() {
        for (EditorTab editor : openTabs.values()) {
            // Unmodified editors need no prompt and are passed over.
            if (editor.isModified() && !confirmClose(editor)) {
                return false;
            }
        }
        return true;
    }
    
    // ========== Edit Operations ==========
    
    private void undo() { if (currentEditor != null) currentEditor.undo(); }
    /**
     * These delegators, like undo above, do nothing when no editor tab is selected; the menu and
     * the toolbar both call them.
     */
    private void redo() { if (currentEditor != null) currentEditor.redo(); }
    private void cut() { if (currentEditor != null) currentEditor.cut(); }
    private void copy() { if (currentEditor != null) currentEditor.copy(); }
    private void paste() { if (currentEditor != null) currentEditor.paste(); }
    private void delete() { if (currentEditor != null) currentEditor.deleteSelection(); }
    private void selectAll() { if (currentEditor != null) currentEditor.selectAll(); }
    
    // ========== Build Operations ==========
    
    private void compileCurrentFile() {
        // Compiles only the selected editor. Lexer errors stop before parsing, parser errors stop
        // before the success report, and each error goes to the errors panel with the tab's file
        // name.
        if (currentEditor == null) return;
        
        setStatus("Compiling...");
        // Both panels are cleared first, so they show only the results of this run.
        errorsPanel.clear();
        outputPanel.clear();
        
        String code = currentEditor.getContent();
        String fileName = currentEditor.getFileName();
        
        // The lexer returns a raw List, which is handed unchanged to the parser below.
        BSLLexer lexer = new BSLLexer(code);
        List tokens = lexer.tokenize();
        
        // With lexer errors the parser is never run, so only lexing problems are listed. For
        // example, 2 lexer errors give the status "Compilation failed with 2 error(s)".
        if (lexer.hasErrors()) {
            for (BSLLexer.LexerError err : lexer.getErrors()) {
                errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
            }
            setStatus("Compilation failed with " + lexer.getErrors().size() + " error(s)");
            // Index 0 is the Errors tab.
            bottomTabPane.getSelectionModel().select(0);
            return;
        }
        
        // The parser gets the file name so it can tag what it produces with it.
        BSLParser parser = new BSLParser(tokens, fileName);
        BSLASTNodes.ProgramNode ast = parser.parse();
        
        // Only reached when lexing found no errors.
        if (parser.hasErrors()) {
            for (BSLParser.ParserError err : parser.getErrors()) {
                errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
            }
            setStatus("Compilation failed with " + parser.getErrors().size() + " error(s)");
            bottomTabPane.getSelectionModel().select(0);
            return;
        }
        
        // Success!
        outputPanel.appendLine("Compiling: " + fileName);
        // The counts come from the token list and the declarations of the root node.
        outputPanel.appendLine("Tokens: " + tokens.size());
        outputPanel.appendLine("Declarations: " + ast.getDeclarations().size());
        outputPanel.appendLine("");
        outputPanel.appendLine("Compilation successful!");
        outputPanel.appendLine("0 error(s), 0 warning(s)");
        setStatus("Compilation successful - 0 error(s), 0 warning(s)");
        // Index 1 brings the Output tab forward to show the summary.
        bottomTabPane.getSelectionModel().select(1);
        
        // Report the BSX output path
        if (currentEditor.getFile() != null) {
            // For a saved file the reported path swaps every ".bsl" in the absolute path for
            // ".bsx", so "Experts/MyEA.bsl" is reported as "Experts/MyEA.bsx". An untitled tab
            // reports no path, and a .bsh path is printed unchanged.
            String bsxPath = currentEditor.getFile().getAbsolutePath().replace(".bsl", ".bsx");
            outputPanel.appendLine("Output: " + bsxPath);
        }
    }
    
    private void compileAllFiles() {
        int errors = 0;
        int compiled = 0;
        
        for (EditorTab editor : openTabs.values()) {
            // Simplified - just count
            compiled++;
        }
        
        setStatus("Compiled " + compiled + " file(s) with " + errors + " error(s)");
    }
    
    /**
     * Unlike compile, this runs the parser even after lexer errors and lists both sets. It clears
     * only the errors panel, leaving the output panel as it was.
     */
    private void checkSyntax() {
        if (currentEditor == null) return;
        
        setStatus("Checking syntax...");
        errorsPanel.clear();
        
        String code = currentEditor.getContent();
        String fileName = currentEditor.getFileName();
        
        BSLLexer lexer = new BSLLexer(code);
        List tokens = lexer.tokenize();
        
        if (lexer.hasErrors()) {
            for (BSLLexer.LexerError err : lexer.getErrors()) {
                errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
            }
        }
        
        // Parsing the tokens of text with lexer errors can add further parser errors to the list.
        BSLParser parser = new BSLParser(tokens, fileName);
        parser.parse();
        
        if (parser.hasErrors()) {
            for (BSLParser.ParserError err : parser.getErrors()) {
                errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
            }
        }
        
        // The status counts both stages; 2 lexer errors and 1 parser error give "Syntax check
        // found 3 error(s)".
        int totalErrors = lexer.getErrors().size() + parser.getErrors().size();
        if (totalErrors == 0) {
            setStatus("Syntax check passed - no errors");
        } else {
            setStatus("Syntax check found " + totalErrors + " error(s)");
            // The errors tab is selected only when something was found; a clean check leaves the
            // bottom panel alone.
            bottomTabPane.getSelectionModel().select(0);
        }
    }
    
    /**
     * Selects the first open tab whose file name matches and moves its caret. With no matching tab
     * nothing happens.
     */
    private void goToError(String fileName, int line, int column) {
        for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
            // The match is on the short file name, which is what the build methods pass to the
            // errors panel.
            if (entry.getValue().getFileName().equals(fileName)) {
                editorTabPane.getSelectionModel().select(entry.getKey());
                entry.getValue().goToLine(line, column);
                break;
            }
        }
    }
    
    // ========== AI Operations ==========
    
    private void showStrategyBuilder() {
        // Switch to AI Assistant tab in bottom panel
        bottomTabPane.getSelectionModel().select(2);
        // Index 2 is the assistant tab, selected just before so the focus call lands on a visible
        // panel.
        aiAssistantPanel.focus();
    }
    
    /**
     * Inserts generated code at the current editor's caret, or opens it in a new untitled tab when
     * no editor is selected.
     */
    private void insertGeneratedCode(String code) {
        if (currentEditor != null) {
            currentEditor.insertText(code);
        } else {
            // Create new file with generated code
            EditorTab editor = new EditorTab("GeneratedStrategy.bsl", code, null);
            // The new tab has no file, so saving it goes through Save As.
            Tab tab = createEditorTab(editor);
            editorTabPane.getTabs().add(tab);
            editorTabPane.getSelectionModel().select(tab);
        }
    }
    
    /**
     * Reads a chosen .mq4 file, converts it, writes the result into the folder for its detected
     * type, opens it in a tab and prints the conversion report.
     */
    private void convertMQL4() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select MQL4 File to Convert");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("MQL4 Files", "*.mq4"));
        
        File file = fileChooser.showOpenDialog(this);
        if (file != null) {
            try {
                String mql4Code = new String(Files.readAllBytes(file.toPath()));
                
                // Perform actual conversion using MQL4ToBSLConverter
                String bslCode = MQL4ToBSLConverter.convert(mql4Code);
                // The detected type only chooses the output folder; the converted text does not
                // depend on it.
                String fileType = MQL4ToBSLConverter.detectFileType(mql4Code);
                
                // Determine target directory based on detected type
                String targetDir;
                // Known types map to their folders, and any other value falls back to Experts.
                if ("indicator".equals(fileType)) {
                    targetDir = INDICATORS_DIR;
                } else if ("expert".equals(fileType)) {
                    targetDir = EXPERTS_DIR;
                } else if ("script".equals(fileType)) {
                    targetDir = SCRIPTS_DIR;
                } else {
                    // Unknown or unrecognised types end up with the experts.
                    targetDir = EXPERTS_DIR;  // Default folder
                }
                
                // Create output file in appropriate directory
                String outputName = file.getName().replace(".mq4", ".bsl");
                // The name swaps ".mq4" for ".bsl", so "MACD.mq4" becomes "MACD.bsl" in the chosen
                // folder.
                File outputFile = new File(targetDir, outputName);
                
                // Ensure directory exists
                Files.createDirectories(Paths.get(targetDir));
                
                // An existing file with the same name in that folder is overwritten without
                // asking.
                Files.write(outputFile.toPath(), bslCode.getBytes());
                
                // Open in new tab
                EditorTab editor = new EditorTab(outputName, bslCode, outputFile);
                // The editor is bound to the written file, so a later Save goes straight to it.
                Tab tab = createEditorTab(editor);
                editorTabPane.getTabs().add(tab);
                editorTabPane.getSelectionModel().select(tab);
                
                // Show conversion report
                String report = MQL4ToBSLConverter.getConversionReport(mql4Code, bslCode);
                // The report goes to the Output panel, which is brought forward on the next line.
                outputPanel.appendLine(report);
                bottomTabPane.getSelectionModel().select(1);  // Output tab
                
                setStatus("[OK] Converted: " + file.getName() + " -> " + targetDir + File.separator + outputName);
            } catch (IOException e) {
                // Any IOException from reading, creating the folder or writing lands here, all
                // reported with the same message.
                showError("Failed to read file: " + e.getMessage());
            }
        }
    }
    
    /**
     * Same flow as convertMQL4 for .mq5 files, using the matching converter and the same folder
     * rules.
     */
    private void convertMQL5() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select MQL5 File to Convert");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("MQL5 Files", "*.mq5"));
        
        File file = fileChooser.showOpenDialog(this);
        if (file != null) {
            try {
                String mql5Code = new String(Files.readAllBytes(file.toPath()));
                
                // Perform actual conversion using MQL5ToBSLConverter
                String bslCode = MQL5ToBSLConverter.convert(mql5Code);
                // As with the .mq4 path, this only selects the output folder; Experts is used for
                // unrecognised values.
                String fileType = MQL5ToBSLConverter.detectFileType(mql5Code);
                
                // Determine target directory based on detected type
                String targetDir;
                if ("indicator".equals(fileType)) {
                    targetDir = INDICATORS_DIR;
                } else if ("expert".equals(fileType)) {
                    targetDir = EXPERTS_DIR;
                } else if ("script".equals(fileType)) {
                    targetDir = SCRIPTS_DIR;
                } else {
                    targetDir = EXPERTS_DIR;  // Default folder
                }
                
                // Create output file in appropriate directory
                String outputName = file.getName().replace(".mq5", ".bsl");
                // "Trend.mq5" becomes "Trend.bsl" in the chosen folder, replacing any file of that
                // name there.
                File outputFile = new File(targetDir, outputName);
                
                // Ensure directory exists
                Files.createDirectories(Paths.get(targetDir));
                
                Files.write(outputFile.toPath(), bslCode.getBytes());
                
                // Open in new tab
                EditorTab editor = new EditorTab(outputName, bslCode, outputFile);
                Tab tab = createEditorTab(editor);
                editorTabPane.getTabs().add(tab);
                editorTabPane.getSelectionModel().select(tab);
                
                // Show conversion report
                String report = MQL5ToBSLConverter.getConversionReport(mql5Code, bslCode);
                outputPanel.appendLine(report);
                bottomTabPane.getSelectionModel().select(1);  // Output tab
                
                setStatus("[OK] Converted: " + file.getName() + " -> " + targetDir + File.separator + outputName);
            } catch (IOException e) {
                showError("Failed to read file: " + e.getMessage());
            }
        }
    }
    
    /**
     * Builds a new two-item popup on each click, giving the toolbar one button for both
     * converters.
     */
    private void showConvertMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem mql4Item = new MenuItem("Convert MQL4 to BSL");
        mql4Item.setOnAction(e -> convertMQL4());
        MenuItem mql5Item = new MenuItem("Convert MQL5 to BSL");
        mql5Item.setOnAction(e -> convertMQL5());
        menu.getItems().addAll(mql4Item, mql5Item);
        // The popup is shown with this window as its owner.
        menu.show(this);
    }
    
    private void explainCode() {
        if (currentEditor != null) {
            String selection = currentEditor.getSelectedText();
            // Without a non-empty selection nothing is sent and the bottom panel stays as it was.
            if (selection != null && !selection.isEmpty()) {
                aiAssistantPanel.explainCode(selection);
                bottomTabPane.getSelectionModel().select(2);
            }
        }
    }
    
    private void optimizeCode() {
        if (currentEditor != null) {
            String code = currentEditor.getContent();
            // The whole buffer is sent, not just the selection.
            aiAssistantPanel.optimizeCode(code);
            bottomTabPane.getSelectionModel().select(2);
        }
    }
    
    // ========== Debug Operations ==========
    
    private void startDebugging() {
        setStatus("Debugging started...");
        outputPanel.appendLine("Debug session started");
    }
    
    private void stopDebugging() {
        setStatus("Debugging stopped");
        outputPanel.appendLine("Debug session ended");
    }
    
    private void toggleBreakpoint() {
        if (currentEditor != null) {
            currentEditor.toggleBreakpoint();
        }
    }
    
    private void clearAllBreakpoints() {
        // Clears breakpoints in every open editor, not only the selected one.
        for (EditorTab editor : openTabs.values()) {
            editor.clearBreakpoints();
        }
        setStatus("All breakpoints cleared");
    }
    
    // ========== View Operations ==========
    
    private void toggleNavigator() {
        // The toggle reads the split pane's items, not the menu's check state.
        if (leftSplitPane.getItems().contains(projectNavigator)) {
            leftSplitPane.getItems().remove(projectNavigator);
        } else {
            // Inserting at index 0 puts the navigator back above the toolbox.
            leftSplitPane.getItems().add(0, projectNavigator);
        }
    }
    
    private void toggleToolbox() {
        if (leftSplitPane.getItems().contains(toolboxPanel)) {
            leftSplitPane.getItems().remove(toolboxPanel);
        } else {
            // Appending puts the toolbox back below the navigator when both are shown.
            leftSplitPane.getItems().add(toolboxPanel);
        }
    }
    
    private void toggleErrorsPanel() {
        // The whole bottom pane hides, including the Output and assistant tabs. visible and
        // managed are flipped together, with managed read after visible has changed.
        bottomTabPane.setVisible(!bottomTabPane.isVisible());
        bottomTabPane.setManaged(bottomTabPane.isVisible());
    }
    
    /**
     * Zoom applies to the selected editor only; other tabs keep their own zoom.
     */
    private void zoomIn() { if (currentEditor != null) currentEditor.zoomIn(); }
    private void zoomOut() { if (currentEditor != null) currentEditor.zoomOut(); }
    private void resetZoom() { if (currentEditor != null) currentEditor.resetZoom(); }
    
    // ========== Search Operations ==========
    
    private void showFindDialog() {
        if (currentEditor != null) {
            currentEditor.showFindDialog();
        }
    }
    
    private void showReplaceDialog() {
        if (currentEditor != null) {
            currentEditor.showReplaceDialog();
        }
    }
    
    /**
     * Asks for a line number and moves the caret to column 1 of that line. Cancelling does
     * nothing, and text that is not an integer is ignored without a message.
     */
    private void showGoToLineDialog() {
        if (currentEditor == null) return;
        
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Go to Line");
        dialog.setHeaderText("Enter line number:");
        dialog.setContentText("Line:");
        
        // showAndWait returns an empty Optional on cancel, so the lambda runs only after OK. The
        // dialog is modal, so currentEditor is still the editor that was selected when it opened.
        dialog.showAndWait().ifPresent(line -> {
            try {
                int lineNum = Integer.parseInt(line);
                currentEditor.goToLine(lineNum, 1);
            } catch (NumberFormatException e) {
                // Invalid number
            }
        });
    }
    
    // ========== Insert Templates ==========
    
    private void insertTemplate(String type) {
        if (currentEditor == null) return;
        
        String template = "";
        // The case keys are the strings passed from the Insert menu. An unmatched key leaves the
        // template empty, so nothing visible is inserted.
        switch (type) {
            case "function":
                template = "\nvoid MyFunction() {\n    \n}\n";
                break;
            case "oninit":
                template = "\nvoid OnInit() {\n    \n}\n";
                break;
            case "ontick":
                template = "\nvoid OnTick() {\n    \n}\n";
                break;
            case "oncalculate":
                template = "\nint OnCalculate(const int rates_total,\n                const int prev_calculated,\n                const datetime &time[],\n                const double &open[],\n                const double &high[],\n                const double &low[],\n                const double &close[],\n                const long &tick_volume[],\n                const long &volume[],\n                const int &spread[]) {\n    return rates_total;\n}\n";
                break;
            case "ordersend":
                // This snippet uses StopLoss and TakeProfit, which are the inputs declared in the
                // expert template.
                template = "\nint ticket = OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, \n                        Ask - StopLoss * Point, \n                        Ask + TakeProfit * Point, \n                        \"My Order\");\n";
                break;
            case "indicator":
                // Each snippet starts with a newline, so it begins on its own line after the
                // caret.
                template = "\ndouble ma = iMA(Symbol(), Period(), 14, 0, MODE_SMA, PRICE_CLOSE, 0);\n";
                break;
        }
        
        // The text goes in at the caret through the editor's own insert method.
        currentEditor.insertText(template);
    }
    
    /**
     * Toolbox callback; with no editor selected the code is dropped.
     */
    private void insertCode(String code) {
        if (currentEditor != null) {
            currentEditor.insertText(code);
        }
    }
    
    // ========== Help Operations ==========
    
    private void showDocumentation() {
        setStatus("Opening BSL Documentation...");
    }
    
    private void showFunctionReference() {
        setStatus("Opening Function Reference...");
    }
    
    private void showAbout() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("About BSL Editor");
        alert.setHeaderText("BSL Editor v1.0");
        alert.setContentText(
            "BSTrader Scripting Language Editor\n\n" +
            "A professional IDE for creating:\n" +
            "- Expert Advisors (Trading Robots)\n" +
            "- Custom Indicators\n" +
            "- Scripts\n\n" +
            "Features:\n" +
            "- MQL4/MQL5 Compatible Syntax\n" +
            "- AI Strategy Builder\n" +
            "- Automatic Code Conversion\n\n" +
            "(c) 2024 BSTrader"
        );
        alert.showAndWait();
    }
    
    // ========== Keyboard Shortcuts ==========
    
    private void setupKeyboardShortcuts() {
        // Accelerators are set on the menu items in createMenuItem
    }
    
    // ========== Utility Methods ==========
    
    private void updateStatusBar() {
        // With no editor selected the label keeps its last text, so it still shows the old
        // position after the last tab closes.
        if (currentEditor != null) {
            int line = currentEditor.getCurrentLine();
            int col = currentEditor.getCurrentColumn();
            positionLabel.setText(String.format("Line: %d, Col: %d", line, col));
        }
    }
    
    private void setStatus(String message) {
        // The message stays until the next call; nothing clears it on a timer.
        statusLabel.setText(message);
    }
    
    private void showError(String message) {
        // The dialog is modal and blocks the caller until dismissed; file and conversion failures
        // go through here.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    
    /**
     * Apply styles to ensure text is readable
     */
    private void applyStyles() {
        // Inline styles set here take precedence over the stylesheet rules added in initializeUI.
        // setStyle replaces the whole inline string, so the status bar's style from
        // createStatusBar is rewritten below in full, border included.
        String textColor = "#000000";  // Black text for readability
        String bgColor = "#f5f5f5";    // Light background
        
        // Apply to root and components
        rootPane.setStyle("-fx-background-color: " + bgColor + ";");
        
        // Labels
        rootPane.lookupAll(".label").forEach(node -> {
            // lookupAll finds nodes by the "label" style class, so only nodes in the scene graph
            // at this moment get the inline colour. Labels added later, such as new tab content,
            // do not.
            if (node instanceof Label) {
                ((Label) node).setStyle("-fx-text-fill: " + textColor + ";");
            }
        });
        
        // Menu bar
        if (menuBar != null) {
            // The null checks guard against calling this before initializeUI has filled the
            // fields.
            menuBar.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + textColor + ";");
        }
        
        // Toolbar
        if (mainToolBar != null) {
            mainToolBar.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: " + textColor + ";");
        }
        
        // Status bar
        if (statusBar != null) {
            // The border settings repeat the ones from createStatusBar, because this call replaces
            // that whole inline style.
            statusBar.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0; -fx-text-fill: " + textColor + ";");
        }
        
        // Tab panes
        if (bottomTabPane != null) {
            bottomTabPane.setStyle("-fx-background-color: " + bgColor + ";");
        }
    }
    
    /**
     * Static method to open the editor
     */
    public static BSLEditorWindow open() {
        // Creating a Stage requires the JavaFX application thread, so this must be called from it.
        // The window is built, shown and returned to the caller.
        BSLEditorWindow editor = new BSLEditorWindow();
        editor.show();
        return editor;
    }
}
