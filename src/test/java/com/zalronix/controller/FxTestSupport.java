package com.zalronix.controller;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Starts the JavaFX toolkit once, loads views and answers the modal messages the dialogs raise. */
final class FxTestSupport {

    /** Texts of the message windows closed while {@link #withMessagesAnswered} ran. */
    static final List<String> messages = new CopyOnWriteArrayList<>();

    private FxTestSupport() { }

    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(java.util.concurrent.Callable<T> action) throws Exception {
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

    static void runFx(Runnable action) throws Exception {
        onFx(() -> { action.run(); return null; });
    }

    /** Loads a view of com/zalronix/view on the FX thread and shows it in its own stage. */
    static FXMLLoader show(String fxml) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(FxTestSupport.class.getResource("/com/zalronix/view/" + fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader;
        });
    }

    /** Main.fxml in a shown stage handed to the controller, as MainApp does, once its chart windows are open. */
    static MainController showMainWindow() throws Exception {
        startToolkit();
        MainController shown = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(FxTestSupport.class.getResource("/com/zalronix/view/Main.fxml"));
            Parent root = loader.load();
            MainController main = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            main.setPrimaryStage(stage);
            stage.show();
            return main;
        });
        if (!waitFor(() -> shown.getChartWindowManager().getWindowCount() > 0)) {
            throw new AssertionError("no chart window opened");
        }
        // initializeChart restores each chart's saved state 2.5 s after it opens (chart type,
        // drawings, indicators), replacing what a test sets before then.
        settle(2600);
        return shown;
    }

    /** Lets the FX thread run queued work (runLater chains, timers) for a while. */
    static void settle(long millis) throws Exception {
        Thread.sleep(millis);
        runFx(() -> { });
    }

    /**
     * Runs the action on the FX thread while a watcher answers every modal message window that
     * opens (alerts with their first button, plain stages by closing them) and records its text.
     */
    static void withMessagesAnswered(Runnable action) throws Exception {
        try (AutoCloseable answering = answerMessages()) {
            runFx(action);
            settle(400);
        }
    }

    /** Starts answering modal message windows until the returned handle is closed. */
    static AutoCloseable answerMessages() {
        messages.clear();
        AtomicBoolean running = new AtomicBoolean(true);
        Thread watcher = new Thread(() -> {
            while (running.get()) {
                try { Thread.sleep(150); } catch (InterruptedException e) { return; }
                Platform.runLater(FxTestSupport::answerOpenMessages);
            }
        }, "message-answerer");
        watcher.setDaemon(true);
        watcher.start();
        return () -> running.set(false);
    }

    /** Waits (up to 10 s) until the condition, checked on the FX thread, holds. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (onFx(condition::getAsBoolean)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static void answerOpenMessages() {
        for (Window w : List.copyOf(Window.getWindows())) {
            if (!(w instanceof Stage stage) || stage.getModality() == javafx.stage.Modality.NONE
                    || stage.getScene() == null) continue;
            Parent root = stage.getScene().getRoot();
            if (root.lookup(".dialog-pane") instanceof DialogPane pane) {
                messages.add(pane.getHeaderText() + " | " + pane.getContentText());
                ButtonType first = pane.getButtonTypes().get(0);
                ((Button) pane.lookupButton(first)).fire();
            } else {
                StringBuilder text = new StringBuilder();
                root.lookupAll(".label").forEach(n -> text.append(((Label) n).getText()).append(' '));
                messages.add(text.toString());
                stage.close();
            }
        }
    }
}
