/*
 * Drives the main window as a user would, to check that a robot script ends up on a chart and can
 * be reconfigured and removed from that chart's robot row. The first test writes a robot script
 * into the Experts folder under NavigatorController's private BASE_PATH, which it reads by
 * reflection. It then double-clicks the robot in the Navigator tree, edits its input through
 * Settings and removes it. The second test attaches a robot straight through BSLEngine and closes
 * the chart window. withRobotDialogAnswered confirms the robot dialogs and modal messages an
 * action opens, from a watcher thread that queues its work on the FX thread every 150 ms. Both
 * tests use the shared BSLEngine and JournalService singletons, so they look a robot up by the id
 * its chart reports.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chartdata.RobotDialog;
import com.zalronix.service.JournalService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** A robot double-clicked in the Navigator runs on the active chart and is handled through its chart row. */
class NavigatorControllerTest {

    /**
     * A minimal BSL robot: OnTick copies the Period input into the global seen, so reading seen
     * after one tick shows which Period the running instance received; the default of 5 makes a
     * change to 9 visible.
     */
    private static final String ROBOT =
        "input int Period = 5;\n" +
        "int seen;\n" +
        "int OnInit() { return 0; }\n" +
        "void OnTick() { seen = Period; }\n";

    @Test
    @SuppressWarnings("unchecked")
    void robotFromTheNavigatorGetsItsChartRowWithSettingsAndRemove() throws Exception {
        // BASE_PATH is private and static, hence get(null); the file goes into its Experts folder
        // so that after Reload the Robots branch has an I14Probe item, and mkdirs covers a run
        // where that folder does not exist yet.
        Field base = NavigatorController.class.getDeclaredField("BASE_PATH");
        base.setAccessible(true);
        File robotFile = new File(new File((String) base.get(null), "Experts"), "I14Probe.bsl");
        robotFile.getParentFile().mkdirs();
        Files.writeString(robotFile.toPath(), ROBOT);
        // The finally block deletes the written file whatever the assertions do, so a failed run
        // leaves no I14Probe robot in the folder for later runs.
        try {
            MainController main = FxTestSupport.showMainWindow();
            // The chart is taken before the double-click because the robot is expected on
            // whichever chart is active at that moment.
            SimpleChartController chart = FxTestSupport.onFx(main::getActiveSimpleChartController);
            Parent root = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene().getRoot());

            // Double-click the robot in the Navigator; the dialog is confirmed with live trading off.
            withRobotDialogAnswered(d -> d.getScene().getRoot().lookupAll(".check-box").stream()
                    .filter(b -> "Allow Live Trading".equals(((CheckBox) b).getText()))
                    .forEach(b -> ((CheckBox) b).setSelected(false)), () -> {
                ((Button) root.lookup("#reloadButton")).fire();
                // These lookups run after Reload has been fired in the same action, so the tree
                // already lists the file written above.
                TreeView<String> tree = (TreeView<String>) root.lookup("#navigatorTreeView");
                TreeItem<String> robots = tree.getRoot().getChildren().stream()
                        .filter(i -> "Robots".equals(i.getValue())).findFirst().orElseThrow();
                // Robots is expanded before its I14Probe child is selected, so the child has a
                // visible row in the tree.
                robots.setExpanded(true);
                tree.getSelectionModel().select(robots.getChildren().stream()
                        .filter(i -> "I14Probe".equals(i.getValue())).findFirst().orElseThrow());
                // The double click (count 2) goes to the tree itself, not to a cell, so the
                // controller must act on the selected item; that is why the selection comes first.
                Event.fireEvent(tree, click(MouseButton.PRIMARY, 2));
            });
            // The assertion passes only when exactly one robot id is on the chart, so a chart that
            // already carried a robot would fail it.
            assertTrue(FxTestSupport.waitFor(() -> chart.getAttachedRobotIds().size() == 1), "the robot row is on the chart");
            // This id is the key used both to find the row (its HBox userData) and to look the
            // robot up in BSLEngine.
            String id = FxTestSupport.onFx(() -> chart.getAttachedRobotIds().iterator().next());
            // orElse(null) turns a missing row into the assertNotNull failure below instead of an
            // exception inside the FX call.
            Node row = FxTestSupport.onFx(() -> root.lookupAll("HBox").stream()
                    .filter(n -> id.equals(n.getUserData())).findFirst().orElse(null));
            assertNotNull(row, "the row is shown");

            // Settings… changes the input the robot's OnTick reads.
            withRobotDialogAnswered(d -> ((TableView<RobotDialog.InputParam>) d.getScene().getRoot().lookup(".table-view"))
                    .getItems().get(0).setValue(9), () -> rowMenuItem(row, "Settings").fire());
            // Settings set the first input row, the only input Period, to 9 and confirmed with OK;
            // the engine's instance with the same id is checked next, so a value changed only in
            // the dialog would not pass.
            BSLEngine.RobotInstance robot = BSLEngine.getInstance().getRobot(id);
            // callOnTick is called directly, so no quote has to arrive; afterwards seen holds 9 if
            // the new setting reached the instance and 5 if it did not.
            robot.interpreter.callOnTick();
            assertEquals(9, robot.interpreter.getEnvironment().getVariable("seen").asInt());

            // Remove stops the robot, takes its row off the chart and names it in the Journal.
            FxTestSupport.runFx(() -> rowMenuItem(row, "Remove").fire());
            // Removal is checked on three sides at once: the engine no longer knows the id, the
            // chart lists no robot ids and the row node has been detached from its parent.
            assertTrue(FxTestSupport.waitFor(() -> BSLEngine.getInstance().getRobot(id) == null
                    && chart.getAttachedRobotIds().isEmpty() && row.getParent() == null), "removed");
            // The Journal text must match exactly, e.g. EURUSD: Robot 'I14Probe' unloaded for a
            // EURUSD chart.
            assertTrue(FxTestSupport.onFx(() -> JournalService.getInstance().getEvents().stream().anyMatch(e ->
                    (chart.getSymbol() + ": Robot 'I14Probe' unloaded").equals(e.getMessage()))), "the Journal names it");
        } finally {
            Files.deleteIfExists(robotFile.toPath());
        }
    }

    /** Closing a chart's window (its ×) stops the robot on it, as the robot row's Remove does. */
    @Test
    void closingTheChartWindowStopsItsRobot() throws Exception {
        // A temp file is enough here because the robot is attached by file through
        // BSLEngine.attachRobot rather than found by the Navigator; deleteOnExit removes it when
        // the JVM ends.
        File robotFile = Files.createTempFile("CloseProbe", ".bsl").toFile();
        robotFile.deleteOnExit();
        Files.writeString(robotFile.toPath(), ROBOT);
        MainController main = FxTestSupport.showMainWindow();
        SimpleChartController chart = FxTestSupport.onFx(main::getActiveSimpleChartController);
        // attached as the Navigator attaches it
        String id = BSLEngine.getInstance().attachRobot(robotFile, chart.getSymbol(), new BSLEngine.RobotSettings());
        // The chart is given the same id the engine returned, so chart and engine agree on the
        // robot before the window closes.
        FxTestSupport.runFx(() -> chart.attachRobot("CloseProbe", id, false));
        assertTrue(FxTestSupport.waitFor(() -> chart.getAttachedRobotIds().contains(id)));
        // The window is closed directly rather than through the row menu; the id vanishing from
        // BSLEngine shows that closing alone stops the robot.
        FxTestSupport.runFx(() -> main.getChartWindowManager().getActiveWindow().close());
        assertTrue(FxTestSupport.waitFor(() -> BSLEngine.getInstance().getRobot(id) == null), "the robot is stopped");
    }

    /**
     * Builds a MOUSE_CLICKED event at (5,5) in local and screen coordinates, marked synthesized,
     * with no pick result and popupTrigger false. Only the flag of the given button is set as
     * down. Because popupTrigger is false, a secondary click opens a menu only where a handler
     * reacts to the mouse button itself.
     */
    private static MouseEvent click(MouseButton button, int count) {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, button, count,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                true, false, false, null);
    }

    /** Right-clicks the robot row and returns the item of the menu it opens. */
    private static MenuItem rowMenuItem(Node row, String text) {
        // contains lets "Settings" match a longer label; reduce((a, b) -> b) keeps the last match
        // in Window.getWindows() order when menus from earlier right-clicks are still showing.
        Event.fireEvent(row, click(MouseButton.SECONDARY, 1));
        return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream())
                .filter(i -> i.getText().contains(text)).reduce((a, b) -> b).orElseThrow();
    }

    /**
     * Runs the action on the FX thread while the robot dialogs it opens are edited and confirmed
     * with OK, and the messages after them answered.
     */
    private static void withRobotDialogAnswered(Consumer<RobotDialog> edit, Runnable action) throws Exception {
        // Clearing running stops the polling loop and also any pass already queued, which is why
        // the runnable checks the flag again.
        AtomicBoolean running = new AtomicBoolean(true);
        Thread watcher = new Thread(() -> {
            while (running.get()) {
                try { Thread.sleep(150); } catch (InterruptedException e) { return; }
                // Dialog nodes are touched only inside runLater, on the FX thread; List.copyOf
                // keeps the loop stable while firing buttons closes windows.
                Platform.runLater(() -> {
                    if (!running.get()) return;
                    for (Window w : List.copyOf(Window.getWindows())) {
                        // A RobotDialog is handed to edit and then confirmed through its button
                        // labelled OK; any other modal Stage whose root holds a DialogPane, such
                        // as an alert, is answered below.
                        if (w instanceof RobotDialog d && d.isShowing()) {
                            edit.accept(d);
                            d.getScene().getRoot().lookupAll(".button").stream()
                                    .filter(b -> "OK".equals(((Button) b).getText()))
                                    .findFirst().ifPresent(b -> ((Button) b).fire());
                        } else if (w instanceof Stage s && s.getModality() != Modality.NONE && s.getScene() != null
                                && s.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                            // The first button type is fired, so for an alert listing OK then
                            // Cancel the answer is OK, whatever the order means.
                            ButtonType first = pane.getButtonTypes().get(0);
                            ((Button) pane.lookupButton(first)).fire();
                        }
                    }
                });
            }
        }, "robot-dialog-answerer");
        // Daemon, so a watcher still sleeping cannot keep the JVM alive after the tests end.
        watcher.setDaemon(true);
        watcher.start();
        try {
            // settle(1000) gives the watcher time to answer dialogs that open after the action
            // returns; running is cleared in finally, so the watcher stops also when the action
            // throws.
            FxTestSupport.runFx(action);
            FxTestSupport.settle(1000);
        } finally {
            running.set(false);
        }
    }
}
