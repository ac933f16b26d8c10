/*
 * Lets tests drive JavaFX from their own thread. first starts the toolkit and one Main window only
 * once, start adds another window on each call, and call runs a task on the JavaFX thread and
 * blocks for its result. node, click and until build on these.
 */
package sample;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts JavaFX once for the test JVM and the program as Main starts it, each time on a Stage of its own.
 */
final class Fx {

    private static Stage first;

    /** The first stage started, the one the tray icon shows. */
    static synchronized Stage first() {
        if (first == null) {
            // Platform.startup throws if the toolkit already runs, so it sits under the null
            // check, and synchronized keeps two threads from both reaching it.
            Platform.startup(() -> {
            });
            first = launch();
        }
        return first;
    }

    static Stage start() {
        first();
        return launch();
    }

    private static Stage launch() {
        return call(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }

    static <T> T call(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage stage, String id) {
        return (T) stage.getScene().getRoot().lookup("#" + id);
    }

    static void click(Stage stage, String text) {
        call(() -> {
            // Only direct children of the root are searched, so a button inside a nested pane is
            // never fired; if several buttons match, each one fires.
            for (Node node : stage.getScene().getRoot().getChildrenUnmodifiable())
                if (node instanceof Button && ((Button) node).getText().equals(text))
                    ((Button) node).fire();
            return null;
        });
    }

    static void until(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("not within " + seconds + " s");
            Thread.sleep(50);
        }
    }
}
