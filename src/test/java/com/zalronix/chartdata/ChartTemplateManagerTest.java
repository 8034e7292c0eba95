/*
 * Saves one chart window's settings as a template and applies them to another window after reading
 * the template back from disk. One ChartTemplateManager is bound to the source
 * ChartAreaController; it captures the source's settings and writes them under a unique name. A
 * second manager, bound to a fresh target controller, loads the template by that name and applies
 * it. Building and configuring the controllers, saving and applying all run on the FX thread
 * through onFx. Loading runs on the test thread. The finally block removes what the test wrote
 * under chart_templates in the working directory.
 */
package com.zalronix.chartdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A chart window's template saved to disk and applied to another chart window. */
class ChartTemplateManagerTest {

    @BeforeAll
    static void startFx() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // instance when another test class in the same JVM started it, so that case is ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    /**
     * Queues job on the FX application thread and blocks for up to 10 seconds. An exception from
     * the job completes the future exceptionally, so f.get rethrows it wrapped in
     * ExecutionException, and a job that takes longer ends in TimeoutException.
     */
    private static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void templateSavedFromOneChartAppliesToAnotherAfterReload() throws Exception {
        File dir = new File("chart_templates");
        // Cleanup uses this to remove the folder and Default.xml only when the folder did not
        // exist before the test.
        boolean dirExisted = dir.exists();
        // The nanoTime suffix makes the name unique, so a file from an earlier run cannot satisfy
        // the load.
        String name = "chart-core-roundtrip-" + System.nanoTime();
        try {
            ChartAreaController source = onFx(ChartAreaController::new);
            ChartAreaController target = onFx(ChartAreaController::new);
            onFx(() -> {
                source.setCurrentChartType(ChartType.LINE);
                source.setShowGrid(false);
                source.setShowVolumes(false);
                source.getStyleManager().setBullishColor(Color.ORANGE);
                ChartTemplateManager manager = new ChartTemplateManager(source);
                ChartTemplate template = manager.createTemplate(name);
                manager.saveTemplate(template);
                return null;
            });

            // A fresh manager reads the template back from disk.
            ChartTemplateManager other = onFx(() -> new ChartTemplateManager(target));
            // loadTemplate is called off the FX thread. Only applying the template goes back
            // through onFx.
            ChartTemplate loaded = other.loadTemplate(name);
            assertNotNull(loaded);
            onFx(() -> { other.applyTemplate(loaded); return null; });

            // Each of the four settings given to source (chart type, grid, volumes, bullish
            // colour) must now be read back from target.
            assertEquals(ChartType.LINE, target.getCurrentChartType());
            assertFalse(target.isShowGrid());
            assertFalse(target.isShowVolumes());
            assertEquals(Color.ORANGE, target.getStyleManager().getBullishColor());
        } finally {
            // Deletes this run's template file. File.delete returns false and does nothing on a
            // folder that is not empty, so the folder only goes away when nothing else is left in
            // it.
            new File(dir, name + ".xml").delete();
            if (!dirExisted) {
                new File(dir, "Default.xml").delete();
                dir.delete();
            }
        }
    }
}
