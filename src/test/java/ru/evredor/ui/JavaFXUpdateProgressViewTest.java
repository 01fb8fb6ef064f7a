/*
 * Drives the window built by UIFactory through progress, error and close. Each label is read on
 * the JavaFX thread through onFxThread.
 */
package ru.evredor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import ru.evredor.Constants;

/**
 * The view can start JavaFX once per JVM, so the whole window is checked in one test.
 */
class JavaFXUpdateProgressViewTest {

    @Test
    void showsProgressThenTheErrorAndClosesOnTheCloseLabel() throws Exception {
        UpdateProgressView view = UIFactory.createUpdaterView(Constants.SPLASH_SCREEN_WIDTH, Constants.SPLASH_SCREEN_HEIGHT);
        CompletableFuture<Void> closed = new CompletableFuture<>();
        view.setCloseAction(() -> closed.complete(null));
        view.showProgressView();
        view.setPhaseName("Загрузка");
        view.setPhaseProgress(0.456);
        view.setStatusText("a.jar");
        // The view's window is taken to be the first open JavaFX window.
        Scene scene = onFxThread(() -> Window.getWindows().get(0).getScene());
        Label text = (Label) scene.lookup("#text");
        Label closeLabel = (Label) scene.lookup("#closeLabel");
        // 0.456 is shown rounded as 46%, between the phase name and the status text.
        assertEquals("Загрузка 46% a.jar", onFxThread(text::getText));
        assertFalse(onFxThread(closeLabel::isVisible));

        // as the launcher reports a failure
        view.showError("boom");
        view.setCloseable(true);
        // Platform.runLater runs tasks in order, so this empty round trip waits for FX tasks
        // queued before it.
        onFxThread(() -> null);
        assertEquals("Ошибка boom", onFxThread(text::getText));
        assertTrue(onFxThread(closeLabel::isVisible));

        onFxThread(() -> {
            // The handler is called directly with a null event, so it must not dereference the
            // event.
            closeLabel.getOnMouseClicked().handle(null);
            return null;
        });
        assertTrue(closed.isDone());
        assertFalse(onFxThread(() -> scene.getWindow().isShowing()));
    }

    /**
     * Runs call on the JavaFX application thread and returns its result or rethrows its exception.
     * get gives up with a TimeoutException after 10 seconds.
     */
    private static <T> T onFxThread(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
