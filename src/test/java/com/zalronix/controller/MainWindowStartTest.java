/*
 * Starts the terminal's main window and drives it on the JavaFX thread to check what a start
 * builds and how the window behaves: controller singletons, the journal's start entry, the default
 * tiled charts, Window menu arranging, full screen, drawing tools, toolbar sync, saved options,
 * language and session restore. Most tests open the window through FxTestSupport.showMainWindow
 * and read or change the scene with onFx and runFx. Shared singletons such as SessionManager
 * state, LanguageService and the Options settings are cleared or restored, often in finally.
 * Helpers find menu items by text or id, simulate mouse gestures and test window rectangles for
 * overlap.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.StandIn;
import com.zalronix.chart.integration.SymbolDataService;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chartdata.ChartWindow;
import com.zalronix.chartdata.ChartWindowManager;
import com.zalronix.chartdata.OptionsDialog;
import com.zalronix.model.JournalEvent;
import com.zalronix.service.JournalService;
import com.zalronix.service.LanguageService;
import com.zalronix.service.SessionManager;
import com.zalronix.service.SoundManager;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.zalronix.controller.FxTestSupport.showMainWindow;
import static org.junit.jupiter.api.Assertions.*;

/** The start: MainApp's Main.fxml loads with MainController and the main window's areas. */
class MainWindowStartTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may run only once per JVM and throws IllegalStateException when the
        // toolkit is already up, for instance when another test class started it first.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    @Test
    void mainWindowLoadsWithItsAreasAndLogsTheStart() throws Exception {
        CompletableFuture<Object[]> loaded = new CompletableFuture<>();
        // Main.fxml is loaded on the FX thread, and the future carries either the controller or
        // the thrown error back, so a load failure surfaces as the future's exception.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
                loader.load();
                loaded.complete(new Object[]{loader.getController()});
            } catch (Throwable t) {
                loaded.completeExceptionally(t);
            }
        });
        // A load that takes longer than 60 seconds throws TimeoutException and fails the test.
        Object[] result = loaded.get(60, TimeUnit.SECONDS);

        assertInstanceOf(MainController.class, result[0]);
        // Loading Main.fxml must register the created controller as the one
        // MainController.getInstance returns.
        assertSame(result[0], MainController.getInstance());
        assertNotNull(MarketWatchAreaController.getInstance(), "market watch area");
        assertNotNull(BottomTabsAreaController.getInstance(), "terminal tabs");
        assertNotNull(AccountInfoController.getInstance(), "account line");

        CompletableFuture<Boolean> started = new CompletableFuture<>();
        // Journal events are read on the FX thread, and the start entry is found by its exact
        // message.
        Platform.runLater(() -> started.complete(JournalService.getInstance().getEvents().stream()
                .map(JournalEvent::getMessage).anyMatch("Terminal started"::equals)));
        assertTrue(started.get(10, TimeUnit.SECONDS), "Journal shows the start");
    }

    /** Before any login the started main window connects and asks the server for the Market Watch symbols. */
    @Test
    void marketWatchSymbolsAreRequestedAtStartWithoutLogin() throws Exception {
        StandIn.start();
        // Clearing first keeps isDataLoaded false until a fresh answer arrives during this start,
        // so data loaded by an earlier test cannot pass the check.
        SymbolDataService.getInstance().clearData();
        showMainWindow();
        assertTrue(FxTestSupport.waitFor(SymbolDataService.getInstance()::isDataLoaded), "symbols answered before login");
    }

    /** A first start (no saved session) tiles the default layout's three charts, each with its indicator and the stand-in's candles. */
    @Test
    void firstStartShowsTheDefaultChartsTiled() throws Exception {
        StandIn.start();
        // With no saved platform state, the start falls back to the default layout that the
        // expected table describes.
        SessionManager.clearPlatformState();
        MainController main = showMainWindow();
        ChartWindowManager manager = main.getChartWindowManager();
        List<ChartWindow> windows = FxTestSupport.onFx(() -> List.copyOf(manager.getWindows()));
        // Row i pairs the "symbol,timeframe" of the i-th window with the indicator name its chart
        // must show.
        String[][] expected = {{"XAUUSD,H1", "SMA(20)"}, {"USDCHF,H1", "RSI(14)"}, {"XAGUSD,H1", "Stoch(14,3,3)"}};
        assertEquals(3, windows.size());
        for (int i = 0; i < 3; i++) {
            ChartWindow w = windows.get(i);
            // a click into the window's chart makes it the active chart
            SimpleChartController chart = FxTestSupport.onFx(() -> {
                Node pane = w.lookup("#chartPane");
                javafx.geometry.Point2D at = pane.localToScene(50, 50);
                Event.fireEvent(pane, mouse(MouseEvent.MOUSE_PRESSED, at));
                Event.fireEvent(pane, mouse(MouseEvent.MOUSE_RELEASED, at));
                return main.getActiveSimpleChartController();
            });
            assertSame(w, manager.getActiveWindow());
            assertEquals(expected[i][0], w.getSymbol() + "," + w.getTimeframe());
            String indicator = expected[i][1];
            // Candles and indicators arrive after the window shows, so waitFor polls the
            // condition; the indicator name becomes the failure message.
            assertTrue(FxTestSupport.waitFor(() -> !chart.getCandles().isEmpty()
                    && chart.getActiveIndicators().stream().anyMatch(ind -> indicator.equals(ind.getName()))), indicator);
        }
        // Each of the three pairs is checked with overlap, which compares layout position and
        // preferred size.
        assertFalse(overlap(windows.get(0), windows.get(1)) || overlap(windows.get(0), windows.get(2))
                || overlap(windows.get(1), windows.get(2)), "tiled");
    }

    /** A chart opened for a symbol is the active one, its window and tab follow its timeframe, and it gets the symbol's ticks. */
    @Test
    void chartWindowFollowsItsChartAndGetsItsTicks() throws Exception {
        StandIn.start();
        MainController main = showMainWindow();
        // openChart returns the new chart's controller, which must also be the active one.
        SimpleChartController chart = FxTestSupport.onFx(() -> main.openChart("GBPUSD", "M15"));
        assertSame(chart, FxTestSupport.onFx(main::getActiveSimpleChartController));
        ChartWindow window = FxTestSupport.onFx(() -> main.getChartWindowManager().getActiveWindow());
        // The timeframe is changed on the chart itself, not through the toolbar, and the window's
        // fields and tab must follow it.
        FxTestSupport.runFx(() -> chart.changeTimeframe("H4"));
        assertEquals("GBPUSD,H4", window.getSymbol() + "," + window.getTimeframe());
        // Tab labels carry their window id as user data, which is how this lookup and dragTab find
        // them.
        assertEquals("GBPUSD,H4", FxTestSupport.onFx(() -> main.getPrimaryStage().getScene().getRoot().lookupAll(".label")
                .stream().filter(n -> window.getWindowId().equals(n.getUserData())).map(n -> ((Label) n).getText())
                .findFirst().orElse(null)), "the tab");
        assertTrue(FxTestSupport.waitFor(() -> {
            // The tick is sent again on every poll, so a chart that was not yet receiving ticks at
            // the first try still gets one; the == compare expects exactly the bid that was sent.
            MarketWatchAreaController.getInstance().updatePriceFromIntegration("GBPUSD", 1.23456, 1.23471, 0);
            return chart.getCurrentBid() == 1.23456;
        }), "the tick reaches the chart");
    }

    /** The Window menu tiles and cascades the chart windows; New Chart and New Window add one, File › Close closes the active one. */
    @Test
    void windowMenuArrangesOpensAndClosesChartWindows() throws Exception {
        // With the state cleared, the three default windows are listed, and copying the list keeps
        // later menu actions from changing it under the assertions.
        SessionManager.clearPlatformState();
        MainController main = showMainWindow();
        List<ChartWindow> w = FxTestSupport.onFx(() -> List.copyOf(main.getChartWindowManager().getWindows()));

        fireMenu(main, "menuTileHorizontally");
        // Horizontal tiling: the first and last windows share a top edge, and in list order each
        // right edge lies before the next window's left edge.
        assertTrue(w.get(0).getLayoutY() == w.get(2).getLayoutY()
                && w.get(0).getLayoutX() + w.get(0).getPrefWidth() < w.get(1).getLayoutX()
                && w.get(1).getLayoutX() + w.get(1).getPrefWidth() < w.get(2).getLayoutX(), "side by side");
        fireMenu(main, "menuTileVertically");
        assertTrue(w.get(0).getLayoutX() == w.get(2).getLayoutX()
                && w.get(0).getLayoutY() + w.get(0).getPrefHeight() < w.get(1).getLayoutY()
                && w.get(1).getLayoutY() + w.get(1).getPrefHeight() < w.get(2).getLayoutY(), "one below the other");
        // Cascade offsets each window by 25 in both x and y from the one before it.
        fireMenu(main, "menuCascade");
        for (int i = 1; i < 3; i++) {
            assertEquals(25, w.get(i).getLayoutX() - w.get(i - 1).getLayoutX(), 0.001);
            assertEquals(25, w.get(i).getLayoutY() - w.get(i - 1).getLayoutY(), 0.001);
        }

        ChartWindowManager manager = main.getChartWindowManager();
        // New Chart opens a symbol dialog; withMessagesAnswered answers it so the fire completes
        // and the count goes from 3 to 4.
        FxTestSupport.withMessagesAnswered(findMenuItem(main, "menuNewChart")::fire);
        assertEquals(4, manager.getWindowCount(), "New Chart (its symbol dialog answered)");
        fireMenu(main, "menuNewWindow");
        assertEquals(5, manager.getWindowCount());
        // The active chart is taken before the close, so the closed window's chart can be examined
        // afterwards.
        SimpleChartController closed = FxTestSupport.onFx(main::getActiveSimpleChartController);
        fireMenu(main, "menuCloseChart");
        assertEquals(4, manager.getWindowCount());
        // No window left after the close may have empty chart content.
        assertFalse(manager.getWindows().stream().anyMatch(x -> x.getChartContent().getChildren().isEmpty()));
        // hasSavedState being false shows that closing discards the chart's stored state, so a
        // later window reusing that id starts fresh.
        assertFalse(closed.hasSavedState(), "a closed window leaves no state for a later window of its id");
    }

    /** Closing a maximized window (File › Close) hands the area to the next window, which is shown maximized. */
    @Test
    void closingAMaximizedWindowMaximizesTheNext() throws Exception {
        SessionManager.clearPlatformState();
        MainController main = showMainWindow();
        ChartWindowManager manager = main.getChartWindowManager();
        // The active window is maximized before File › Close; waitFor then gives the next window
        // time to be shown maximized.
        FxTestSupport.runFx(() -> manager.getActiveWindow().toggleMaximize());
        fireMenu(main, "menuCloseChart");
        ChartWindow next = FxTestSupport.onFx(manager::getActiveWindow);
        assertTrue(FxTestSupport.waitFor(() -> next.isVisible() && next.isMaximized()));
    }

    /** The chart's auto arrange (Ctrl+A) finds the container of the chart windows and tiles them. */
    @Test
    void chartAutoArrangeTilesTheWindows() throws Exception {
        SessionManager.clearPlatformState();
        MainController main = showMainWindow();
        // Cascading first makes the windows overlap, so the tiling seen at the end can only come
        // from the key press.
        fireMenu(main, "menuCascade");
        List<ChartWindow> w = FxTestSupport.onFx(() -> List.copyOf(main.getChartWindowManager().getWindows()));
        assertTrue(overlap(w.get(0), w.get(1)));
        Node chartPane = w.get(2).lookup("#chartPane");
        FxTestSupport.runFx(() -> {
            chartPane.requestFocus();
            // The KeyEvent arguments are an empty character and text, code A, then shift false,
            // control true, alt false and meta false, which makes Ctrl+A on the focused pane of
            // the third window.
            Event.fireEvent(chartPane, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false));
        });
        assertFalse(overlap(w.get(0), w.get(1)) || overlap(w.get(0), w.get(2)) || overlap(w.get(1), w.get(2)));
    }

    /**
     * Exit saves the windows with their ids, symbols, timeframes, tab order and maximized or minimized
     * state; the next start brings them back so, each chart with its saved state.
     */
    @Test
    void restartBringsTheWindowsBackInTabOrder() throws Exception {
        StandIn.start();
        // The state is cleared before the test and again in finally, so neither an earlier session
        // nor this one leaks into other tests.
        SessionManager.clearPlatformState();
        try {
            MainController first = showMainWindow();
            ChartWindowManager m1 = first.getChartWindowManager();
            FxTestSupport.runFx(() -> {
                // openChart adds chart_4 for EURUSD M15, and dragging chart_3's tab onto chart_1's
                // moves it to the front, giving the order chart_3, chart_1, chart_2, chart_4
                // expected after the restart.
                first.openChart("EURUSD", "M15");
                dragTab(first, "chart_3", "chart_1");
                m1.findWindowById("chart_2").minimize();
                m1.setActiveWindow(m1.findWindowById("chart_1"));
                // chart_1 is made active and maximized and chart_2 minimized, all before
                // saveSession writes them in the same FX run.
                m1.findWindowById("chart_1").toggleMaximize();
                first.saveSession();
            });

            // A second showMainWindow acts as the restart and reads the session saved above.
            MainController second = showMainWindow();
            ChartWindowManager m2 = second.getChartWindowManager();
            assertEquals(List.of("chart_3 XAGUSD,H1", "chart_1 XAUUSD,H1", "chart_2 USDCHF,H1", "chart_4 EURUSD,M15"),
                    FxTestSupport.onFx(() -> m2.getWindows().stream()
                            .map(x -> x.getWindowId() + " " + x.getSymbol() + "," + x.getTimeframe()).toList()));
            assertTrue(m2.findWindowById("chart_1").isMaximized());
            assertTrue(m2.findWindowById("chart_2").isMinimized());
            SimpleChartController gold = FxTestSupport.onFx(second::getActiveSimpleChartController);
            assertEquals("XAUUSD", gold.getSymbol());
            // Polled because the chart's saved state, here the SMA(20) from the default layout,
            // returns after the window appears.
            assertTrue(FxTestSupport.waitFor(() -> gold.getActiveIndicators().stream()
                    .anyMatch(i -> "SMA(20)".equals(i.getName()))), "its chart state (the moving average) is back");
        } finally {
            SessionManager.clearPlatformState();
        }
    }

    /** After a click in the main window, chart menus act on its chart tab, not on a chart window opened before. */
    @Test
    void chartMenusFollowTheWindowInUse() throws Exception {
        MainController main = showMainWindow();
        // The window opened here is a separate stage whose title starts with "Chart - ", which is
        // what the finally hides.
        FxTestSupport.runFx(() -> main.openChartWindow("GBPUSD"));
        try {
            assertNotNull(FxTestSupport.onFx(main::getActiveChartController), "the new chart window is in use");
            // The MouseEvent arguments give a primary-button press at (5,5) with no modifiers,
            // marked as synthesized, fired at the main stage; afterwards no chart window
            // controller may be active.
            FxTestSupport.runFx(() -> Event.fireEvent(main.getPrimaryStage(), new MouseEvent(MouseEvent.MOUSE_PRESSED,
                    5, 5, 5, 5, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
            assertNull(FxTestSupport.onFx(main::getActiveChartController), "menus act on the chart tab");
        } finally {
            // String.valueOf turns a missing title into "null", so stages without a title are
            // skipped instead of throwing.
            FxTestSupport.runFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s
                    && String.valueOf(s.getTitle()).startsWith("Chart - ")).toList().forEach(Window::hide));
        }
    }

    /** Leaving full screen with ESC (the stage leaves it by itself) brings the panels back. */
    @Test
    void leavingFullScreenRestoresThePanels() throws Exception {
        MainController main = showMainWindow();
        Node menuBar = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene().lookup(".menu-bar"));
        // Full screen hides the menu bar; setFullScreen(false) then leaves it the way ESC does,
        // without toggleFullScreen, and the panels must still return.
        FxTestSupport.runFx(main::toggleFullScreen);
        assertFalse(FxTestSupport.onFx(menuBar::isVisible));
        FxTestSupport.runFx(() -> main.getPrimaryStage().setFullScreen(false));
        assertTrue(FxTestSupport.onFx(menuBar::isVisible));
    }

    /** A terminal hidden before F11 stays hidden after it; the side panel shown before comes back. */
    @Test
    void leavingFullScreenRestoresOnlyWhatWasShown() throws Exception {
        MainController main = showMainWindow();
        Scene scene = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene());
        Node terminal = FxTestSupport.onFx(() -> scene.lookup("#bottomTabsArea"));
        Node side = FxTestSupport.onFx(() -> scene.lookup("#sidePanel"));
        try {
            // Firing Terminal hides the bottom tabs area before full screen; hidden here means
            // taken out of the scene, which is why getScene is checked.
            FxTestSupport.runFx(() -> menuItem(main, "Terminal").fire());
            FxTestSupport.runFx(main::toggleFullScreen);
            // The two toggles enter and leave full screen, and only what was shown on entering may
            // come back.
            FxTestSupport.runFx(main::toggleFullScreen);
            assertNull(FxTestSupport.onFx(terminal::getScene), "the terminal stays hidden");
            assertNotNull(FxTestSupport.onFx(side::getScene), "the side panel is back");
        } finally {
            close(main);
        }
    }

    /** Insert › Objects › Shapes › Rectangle arms the rectangle on the active chart; a press and release draw it. */
    @Test
    void objectsMenuItemArmsItsToolOnTheActiveChart() throws Exception {
        MainController main = showMainWindow();
        SimpleChartController chart = FxTestSupport.onFx(main::getActiveSimpleChartController);
        try {
            FxTestSupport.runFx(() -> menuItem(main, "Rectangle").fire());
            Node pane = FxTestSupport.onFx(() -> activeChartPane(main));
            // The press is at (100,50), and the drag and release are at (250,125), since y is x/2;
            // exactly one rectangle must result.
            for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
                double x = type == MouseEvent.MOUSE_PRESSED ? 100 : 250;
                FxTestSupport.runFx(() -> Event.fireEvent(pane, new MouseEvent(type, x, x / 2, x, x / 2, MouseButton.PRIMARY,
                        1, false, false, false, false, true, false, false, false, false, false, null)));
            }
            // The list is copied on the FX thread so the size and type checks read a stable
            // snapshot.
            List<SimpleChartController.DrawingTool> tools = FxTestSupport.onFx(() -> List.copyOf(chart.getDrawingTools()));
            assertEquals(1, tools.size());
            assertInstanceOf(SimpleChartController.RectangleTool.class, tools.get(0));
        } finally {
            close(main);
        }
    }

    /** A timeframe or chart type set on the chart itself shows on the toolbar; pressing the shown button keeps it. */
    @Test
    void toolbarFollowsTheChartAndActsOnEveryPress() throws Exception {
        MainController main = showMainWindow();
        SimpleChartController chart = FxTestSupport.onFx(main::getActiveSimpleChartController);
        try {
            FxTestSupport.runFx(() -> chart.changeTimeframe("M15")); // as the chart's context menu does
            // The toolbar's M15 toggle must be selected by the chart's own change, not by a press.
            ToggleButton m15 = toolbarButton(main, "M15");
            assertTrue(FxTestSupport.onFx(m15::isSelected));
            // Firing a selected ToggleButton normally clears it, so the next check shows the
            // toolbar keeps the pressed timeframe.
            FxTestSupport.runFx(m15::fire);
            assertTrue(FxTestSupport.onFx(m15::isSelected), "pressing the selected timeframe keeps it");
            FxTestSupport.runFx(() -> chart.setChartType(SimpleChartController.ChartType.LINE));
            assertTrue(FxTestSupport.onFx(toolbarButton(main, "Line")::isSelected));
            // Pressing H1 on the toolbar must in turn set the chart's timeframe.
            FxTestSupport.runFx(toolbarButton(main, "H1")::fire);
            assertEquals("H1", FxTestSupport.onFx(chart::getTimeframe));
        } finally {
            close(main);
        }
    }

    /** File › Close closes the window's chart (no more ticks reach it); the window is hidden. */
    private static void close(MainController main) throws Exception {
        // The stage is hidden after Close so the window does not stay open for the following
        // tests.
        FxTestSupport.runFx(() -> {
            menuItem(main, "Close").fire();
            main.getPrimaryStage().hide();
        });
    }

    /**
     * Breadth-first search by displayed text: menus met in the list append their items, which the
     * loop visits later, so nested submenus are searched. Because it matches text, it depends on
     * the current language, and it throws AssertionError when nothing matches.
     */
    private static MenuItem menuItem(MainController main, String text) {
        MenuBar bar = (MenuBar) main.getPrimaryStage().getScene().lookup(".menu-bar");
        List<MenuItem> items = new java.util.ArrayList<>(bar.getMenus());
        for (int i = 0; i < items.size(); i++) {
            if (text.equals(items.get(i).getText())) return items.get(i);
            if (items.get(i) instanceof Menu m) items.addAll(m.getItems());
        }
        throw new AssertionError("no menu item " + text);
    }

    private static ToggleButton toolbarButton(MainController main, String text) throws Exception {
        // Takes the first toggle button whose text matches exactly and throws
        // NoSuchElementException when there is none.
        return FxTestSupport.onFx(() -> (ToggleButton) main.getPrimaryStage().getScene().getRoot()
                .lookupAll(".toggle-button").stream().filter(n -> text.equals(((ToggleButton) n).getText()))
                .findFirst().orElseThrow());
    }

    /** The chart pane of the active chart window. */
    private static Node activeChartPane(MainController main) {
        return main.getChartWindowManager().getActiveWindow().lookup("#chartPane");
    }

    /** Sounds switched off in Options (saved settings) are off again after a start. */
    @Test
    void savedOptionsApplyAtStart() throws Exception {
        // Only the connect sound is switched off; the start must read the saved settings and apply
        // them to SoundManager.
        OptionsDialog.Settings soundsOff = new OptionsDialog.Settings();
        soundsOff.connectSound = false;
        OptionsDialog.saveSettings(soundsOff);
        try {
            showMainWindow();
            assertFalse(SoundManager.getInstance().isSoundEnabled("connect"));
        } finally {
            // Defaults are both saved and applied, so the sound stays on for later tests whether
            // they read the saved settings or the live ones.
            OptionsDialog.saveSettings(new OptionsDialog.Settings());
            OptionsDialog.applySettings(new OptionsDialog.Settings());
        }
    }

    /** The language chosen before a start labels terminal tabs, toolbar and account line; a change relabels them. */
    @Test
    void terminalTabsToolbarAndAccountLineFollowTheLanguage() throws Exception {
        // Set before showMainWindow so the window's tabs, buttons and labels are created in
        // German.
        LanguageService.getInstance().setLanguage("de");
        try {
            MainController main = showMainWindow();
            Parent root = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene().getRoot());
            // The supplier prints all texts found when the German labels do not show up in time.
            assertTrue(FxTestSupport.waitFor(() -> texts(root).containsAll(
                    List.of("Handel", "Nachrichten", "Postfach", "Tagebuch", "Neues Diagramm", "Saldo:"))), texts(root)::toString);
            // Only looks up the German Help › About item, which throws AssertionError if the menu
            // is not translated; the item is not fired.
            FxTestSupport.runFx(() -> menuItem(main, "Über...")); // Help › About, keyed "About..." in Translations
            // Switching back to English must relabel the same root in place.
            LanguageService.getInstance().setLanguage("en");
            assertTrue(FxTestSupport.waitFor(() -> texts(root).containsAll(
                    List.of("Trade", "News", "Mailbox", "Journal", "New Chart", "Balance:"))), texts(root)::toString);
        } finally {
            LanguageService.getInstance().setLanguage("en");
        }
    }

    /** Tab, button and label texts of the main window. */
    private static List<String> texts(Parent root) {
        List<String> texts = new ArrayList<>();
        // Collects tab texts of every tab pane, then texts of nodes with the button and label
        // style classes, both read through Labeled.
        root.lookupAll(".tab-pane").forEach(p -> ((TabPane) p).getTabs().forEach(t -> texts.add(t.getText())));
        root.lookupAll(".button").forEach(b -> texts.add(((Labeled) b).getText()));
        root.lookupAll(".label").forEach(l -> texts.add(((Labeled) l).getText()));
        return texts;
    }

    private static MenuItem findMenuItem(MainController main, String id) throws Exception {
        // Unlike menuItem, this searches only items directly inside the top menus, and it matches
        // by id rather than by text.
        return FxTestSupport.onFx(() -> ((MenuBar) main.getPrimaryStage().getScene().lookup(".menu-bar")).getMenus()
                .stream().flatMap(m -> m.getItems().stream()).filter(i -> id.equals(i.getId())).findFirst().orElseThrow());
    }

    private static void fireMenu(MainController main, String id) throws Exception {
        MenuItem item = findMenuItem(main, id);
        FxTestSupport.runFx(item::fire);
    }

    /** Whether two windows' rectangles (position and preferred size) cover each other. */
    private static boolean overlap(ChartWindow a, ChartWindow b) {
        // Strict comparisons mean windows whose edges only touch do not count as overlapping;
        // preferred size stands in for the window's extent.
        return a.getLayoutX() < b.getLayoutX() + b.getPrefWidth() && b.getLayoutX() < a.getLayoutX() + a.getPrefWidth()
                && a.getLayoutY() < b.getLayoutY() + b.getPrefHeight() && b.getLayoutY() < a.getLayoutY() + a.getPrefHeight();
    }

    /** Drags one window's tab onto another's with the mouse (press, drag, release), on the FX thread. */
    private static void dragTab(MainController main, String fromId, String toId) {
        // Tabs are the label nodes whose user data equals one of the two window ids.
        List<Node> tabs = main.getPrimaryStage().getScene().getRoot().lookupAll(".label").stream()
                .filter(n -> fromId.equals(n.getUserData()) || toId.equals(n.getUserData())).toList();
        Node from = tabs.stream().filter(n -> fromId.equals(n.getUserData())).findFirst().orElseThrow();
        Node to = tabs.stream().filter(n -> toId.equals(n.getUserData())).findFirst().orElseThrow();
        javafx.geometry.Point2D start = from.localToScene(5, 5);
        javafx.geometry.Point2D end = to.localToScene(5, 5);
        // All three events are fired at the source tab; the drag and release carry the target
        // tab's scene point.
        Event.fireEvent(from, mouse(MouseEvent.MOUSE_PRESSED, start));
        Event.fireEvent(from, mouse(MouseEvent.MOUSE_DRAGGED, end));
        Event.fireEvent(from, mouse(MouseEvent.MOUSE_RELEASED, end));
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, javafx.geometry.Point2D at) {
        // Primary button down, one click, no modifiers and not marked as synthesized, with scene
        // and screen coordinates both set to the given point.
        return new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }
}
