/*
 * Checks that built-in indicators reach the active SimpleChartController by two routes:
 * double-clicking in the Navigator tree's Indicators branch, and the Add Components dialog opened
 * from the menu bar. Both tests start StandIn, show the main window, and use loadedChart to
 * activate the first chart window and wait for its history. Indicator parameter dialogs that open
 * along the way are confirmed by a background thread that keeps firing their OK buttons until its
 * handle is closed. Results are read from getActiveIndicators, from the canvas pixels and from the
 * dialog's list views.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.indicator.ACIndicator;
import com.zalronix.chart.integration.StandIn;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chartdata.ChartWindowManager;
import com.zalronix.chartdata.IndicatorDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** Built-in indicators inserted from the Navigator and from Insert > Indicators reach the active chart. */
class BuiltInIndicatorsTest {

    /** Navigator labels the chart knows by other names, and AC, which only chart.indicator draws. */
    @Test
    void navigatorBuiltInsAddTheirIndicatorToTheActiveChart() throws Exception {
        StandIn.start();
        MainController main = FxTestSupport.showMainWindow();
        SimpleChartController chart = loadedChart(main);
        TreeView<String> tree = FxTestSupport.onFx(() -> (TreeView<String>) main.getPrimaryStage().getScene().lookup("#navigatorTreeView"));
        // The OK confirmer runs only for the two double-clicks. Closing the handle stops its
        // thread.
        try (AutoCloseable ok = confirmIndicatorDialogs()) {
            doubleClick(tree, "IchimokuKinkoHyo");
            doubleClick(tree, "AC");
        }
        List<SimpleChartController.Indicator> added = FxTestSupport.onFx(() -> List.copyOf(chart.getActiveIndicators()));
        assertTrue(added.stream().anyMatch(i -> i instanceof SimpleChartController.IchimokuIndicator), "Ichimoku added");
        // AC was added last, so it is the last entry. It must be a sub-window indicator wrapping
        // an ACIndicator.
        SimpleChartController.Indicator ac = added.get(added.size() - 1);
        assertInstanceOf(ACIndicator.class, ((SimpleChartController.SubWindowIndicator) ac).getIndicator());
        // ACIndicator's rising bars (lime, dark green) stand in the 100 px sub-window under the candles
        assertTrue(FxTestSupport.waitFor(() -> {
            Canvas canvas = (Canvas) main.getChartWindowManager().getActiveWindow().lookup("#mainCanvas");
            PixelReader px = canvas.snapshot(null, null).getPixelReader();
            int bars = 0;
            // Scans the bottom 100 pixel rows of the canvas and counts pixels exactly equal to
            // LIME or DARKGREEN. More than 20 counts as bars drawn, and anti-aliased edge pixels
            // are not counted.
            for (int y = (int) canvas.getHeight() - 100; y < canvas.getHeight(); y++) {
                for (int x = 0; x < canvas.getWidth(); x++) {
                    Color c = px.getColor(x, y);
                    if (c.equals(Color.LIME) || c.equals(Color.DARKGREEN)) bars++;
                }
            }
            return bars > 20;
        }), "AC bars drawn in its sub-window");
        // the chart state saves AC under its class and restores it
        FxTestSupport.onFx(() -> { chart.importIndicatorsFromJson(chart.exportIndicatorsToJson()); return null; });
        List<SimpleChartController.Indicator> restored = FxTestSupport.onFx(() -> List.copyOf(chart.getActiveIndicators()));
        assertInstanceOf(ACIndicator.class, ((SimpleChartController.SubWindowIndicator) restored.get(restored.size() - 1)).getIndicator());
    }

    /** The dialog lists the chart's built-ins and the .bsl robots and scripts; adding one adds it to the active chart. */
    @Test
    void insertIndicatorsListsBuiltInsAndBslFilesAndAddsToTheActiveChart() throws Exception {
        // The nanoTime suffix keeps the files from matching existing robots, scripts or earlier
        // runs.
        String name = "Listed" + System.nanoTime();
        // Both files go into the folders the dialog lists, read from its private constants.
        File robot = new File(folder("ROBOTS_PATH"), name + ".bsl");
        File script = new File(folder("SCRIPTS_PATH"), name + ".bsl");
        robot.getParentFile().mkdirs();
        script.getParentFile().mkdirs();
        // Minimal bodies; only the file names are asserted.
        Files.writeString(robot.toPath(), "void OnTick() { }\n");
        Files.writeString(script.toPath(), "void OnStart() { }\n");
        try {
            StandIn.start();
        MainController main = FxTestSupport.showMainWindow();
            SimpleChartController chart = loadedChart(main);
            MenuItem insertIndicators = FxTestSupport.onFx(() -> ((MenuBar) main.getPrimaryStage().getScene().lookup(".menu-bar"))
                    .getMenus().stream().flatMap(m -> m.getItems().stream())
                    .filter(i -> "menuAddComponents".equals(i.getId())).findFirst().orElseThrow());
            // the dialog waits in showAndWait until it closes
            Platform.runLater(insertIndicators::fire);
            // Polls until the Add Components stage is showing.
            assertTrue(FxTestSupport.waitFor(() -> dialog() != null), "Add Components opens");
            Scene dialog = FxTestSupport.onFx(() -> dialog().getScene());
            ListView<String> indicators = FxTestSupport.onFx(() -> (ListView<String>) dialog.lookup("#indicatorsListView"));
            // The Indicators list must equal BUILT_IN_INDICATORS, in the same order.
            assertEquals(List.of(NavigatorController.BUILT_IN_INDICATORS), FxTestSupport.onFx(() -> List.copyOf(indicators.getItems())));
            // The robot and script lists show the file name without .bsl.
            assertTrue(FxTestSupport.onFx(() -> ((ListView<String>) dialog.lookup("#robotsListView")).getItems().contains(name)));
            assertTrue(FxTestSupport.onFx(() -> ((ListView<String>) dialog.lookup("#scriptsListView")).getItems().contains(name)));

            try (AutoCloseable ok = confirmIndicatorDialogs()) {
                FxTestSupport.runFx(() -> {
                    // Select and Add happen in one FX step. The confirmer presses OK in the
                    // parameter dialog that follows.
                    indicators.getSelectionModel().select("StochasticOscillator");
                    ((Button) dialog.lookup("#addSelectedIndicatorButton")).fire();
                });
            }
            assertTrue(FxTestSupport.onFx(() -> chart.getActiveIndicators().stream()
                    .anyMatch(i -> i instanceof SimpleChartController.StochasticIndicator)), "Stochastic added");
            // Adding closes the dialog, which lets the showAndWait started by fire return.
            assertTrue(FxTestSupport.waitFor(() -> dialog() == null), "the dialog closes");
        } finally {
            // The files are removed even when an assertion fails. The folders made by mkdirs stay.
            robot.delete();
            script.delete();
        }
    }

    /**
     * The showing stage titled Add Components, or null when there is none.
     */
    private static Stage dialog() {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Add Components".equals(s.getTitle()) && s.isShowing())
                .findFirst().orElse(null);
    }

    /** The folder the dialog lists (fixed when its class loads, under the user.home of that time). */
    private static File folder(String constant) throws Exception {
        Field f = AddComponentsDialogController.class.getDeclaredField(constant);
        f.setAccessible(true);
        // Static constants, so the field is read with null as the instance.
        return new File((String) f.get(null));
    }

    private static void doubleClick(TreeView<String> tree, String label) throws Exception {
        FxTestSupport.runFx(() -> {
            // Throws if the Indicators branch or the label under it is missing. The label is
            // selected first, then a synthetic primary-button click with a click count of 2 is
            // fired at (5, 5) on the tree itself.
            TreeItem<String> indicators = tree.getRoot().getChildren().stream()
                    .filter(i -> i.getValue().equals("Indicators")).findFirst().orElseThrow();
            tree.getSelectionModel().select(indicators.getChildren().stream()
                    .filter(i -> i.getValue().equals(label)).findFirst().orElseThrow());
            Event.fireEvent(tree, new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2,
                    false, false, false, false, false, false, false, false, false, false, null));
        });
    }

    /** Presses OK in every indicator parameter dialog that opens until the handle is closed. */
    private static AutoCloseable confirmIndicatorDialogs() {
        // The returned handle clears this flag. The loop checks it every 150 ms.
        AtomicBoolean running = new AtomicBoolean(true);
        Thread watcher = new Thread(() -> {
            while (running.get()) {
                try { Thread.sleep(150); } catch (InterruptedException e) { return; }
                // Each pass copies the window list on the FX thread and fires every OK button in
                // an open IndicatorDialog. Copying first keeps the iteration valid while dialogs
                // close.
                Platform.runLater(() -> List.copyOf(Window.getWindows()).stream()
                        .filter(w -> w instanceof IndicatorDialog).forEach(w -> w.getScene().getRoot()
                                .lookupAll(".button").stream().map(Button.class::cast)
                                .filter(b -> "OK".equals(b.getText())).forEach(Button::fire)));
            }
        }, "indicator-dialog-ok");
        // A daemon thread, so a handle that is never closed cannot keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        // The handle only stops the loop. A pass already queued with runLater may still run.
        return () -> running.set(false);
    }

    /** The default layout's XAUUSD chart (it has only a moving average), made the active window and maximized. */
    private static SimpleChartController loadedChart(MainController main) throws Exception {
        SimpleChartController chart = FxTestSupport.onFx(() -> {
            ChartWindowManager windows = main.getChartWindowManager();
            // Window 0 is made active and maximized before its controller is taken.
            windows.setActiveWindow(windows.getWindows().get(0));
            windows.maximizeWindow(windows.getWindows().get(0));
            return main.getActiveSimpleChartController();
        });
        // More than 100 candles counts as history loaded.
        assertTrue(FxTestSupport.waitFor(() -> chart.getCandles().size() > 100), "history loaded");
        return chart;
    }
}
