/*
 * Implements the updater's progress window as a transparent JavaFX stage loaded from FXML, with an
 * APNG animation, a status label and a progress bar. prepareInstance must run first to store size,
 * font and animation in static fields; instance() then launches JavaFX once on a background thread
 * and blocks until start has loaded the FXML and published the FXML controller through a static
 * future. Callers get that controller, not the Application object, and the static fields let both
 * objects share settings. Setters store values on the caller's thread and queue label and bar
 * updates onto the JavaFX thread.
 */
package ru.evredor.ui;

import java.io.InputStream;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.ellerton.japng.error.PngException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXUpdateProgressView extends Application implements UpdateProgressView {

    private final static Logger log = LoggerFactory.getLogger(JavaFXUpdateProgressView.class);

    /**
     * isPrepared makes instance() refuse to run before prepareInstance; isInitializing makes the
     * JavaFX launch happen once.
     */
    private static volatile boolean isPrepared = false;
    private static volatile boolean isInitializing = false;

    private static  CompletableFuture<JavaFXUpdateProgressView> instance = new CompletableFuture<>();
    private static int frameWidth;
    private static int frameHeight;
    private static Font font;
    private static APNGParser apng;
    private static Optional<Runnable> actionOnClose = Optional.empty();

    private String updaterPhaseName = "Запуск";
    private double updaterPhaseFrac = 0.0;
    private String updaterText = "";

    public static void prepareInstance(final InputStream apngStream, final Font font, int frameWidth, int frameHeight) throws PngException {
        JavaFXUpdateProgressView.frameWidth = frameWidth;
        JavaFXUpdateProgressView.frameHeight = frameHeight;
        JavaFXUpdateProgressView.font = font;
        JavaFXUpdateProgressView.apng = new APNGParser(apngStream);
        isPrepared = true;

    }

    public static JavaFXUpdateProgressView instance() {
        if (!isPrepared) {
            throw new IllegalStateException("component doesn't initialized. call 'prepareInstance()' first");
        }
        // Double-checked so only one thread calls Application.launch, which may run once per JVM
        // and blocks until JavaFX exits, hence its own thread. Every caller, early or late, waits
        // on the same future.
        if (!isInitializing) {
            synchronized (JavaFXUpdateProgressView.class) {
                if (!isInitializing) {
                    isInitializing = true;
                    new Thread(() ->
                        Application.launch(JavaFXUpdateProgressView.class)).start();
                }
            }
        }
        log.info("instance() wait");
        JavaFXUpdateProgressView i = instance.join();
        log.info("instance() ready");
        return i;
    }

    private Stage primaryStage;
    private APNGAnimation animation;

    @FXML
    private ResourceBundle resources;

    @FXML
    private ImageView imageView;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label closeLabel;

    @FXML
    private Label text;

    @FXML
    void onCloseEvent(MouseEvent event) {
        log.info("primaryStage is {}, this {}", primaryStage, this);
        // The stage is closed first, then the close action runs; Escape, set up in start, runs the
        // action without closing the stage.
        primaryStage.close();
        actionOnClose.ifPresent(Runnable::run);
    }

    @FXML
    void initialize() {
        closeLabel.setVisible(false);
        progressBar.setPrefWidth(frameWidth);
        text.setPrefWidth(frameWidth);
        text.setFont(font);
        imageView.setSmooth(true);
        imageView.setCache(true);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("/fxml/launcher.fxml"));
        Parent view = loader.load();
        JavaFXUpdateProgressView controller = loader.getController();
        // The stage is handed to the controller, since onCloseEvent and the show methods run on
        // that object rather than this one.
        controller.primaryStage = primaryStage;
        log.info("primaryStage set {}, this {}", primaryStage, this);
        Scene scene = new Scene(view, frameWidth, frameHeight, true, SceneAntialiasing.BALANCED);
        scene.setFill(Color.TRANSPARENT);
        Image image = new Image(String.valueOf(getClass().getResource("/image/icon.png")));
        primaryStage.getIcons().add(image);
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setResizable(false);
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setScene(scene);
        scene.setOnKeyReleased(event -> {
            if (event.getCode() ==  KeyCode.ESCAPE) {
                actionOnClose.ifPresent(Runnable::run);
            }
        });
        // Completing the future releases every thread blocked in instance().
        instance.complete(controller);
    }

    @Override
    public void setCloseable(final boolean isCloseable) {
        Platform.runLater(() -> closeLabel.setVisible(isCloseable));
    }

    @Override
    public void setCloseAction(final Runnable onClose) {
        actionOnClose = Optional.ofNullable(onClose);
    }

    @Override
    public void showProgressView() {
        log.info("showProgressView requested. is visible {}, is jfx thread {}",
                primaryStage.isShowing(),
                Platform.isFxApplicationThread()
        );
        // The animation is built lazily once; the class lock keeps two callers from creating two.
        if (animation == null) {
            synchronized (JavaFXUpdateProgressView.class) {
                if (animation == null) {
                    animation = new APNGAnimation(apng, imageView);
                }
            }
        }
        if (!primaryStage.isShowing()) {
            Platform.runLater(() -> {
                log.info("showProgressView: prepare");
                primaryStage.show();
                Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
                // Centers from the visual bounds size: with a width of 1920 and a 512 wide stage,
                // x is 704.
                primaryStage.setX((primScreenBounds.getWidth() - primaryStage.getWidth()) / 2);
                primaryStage.setY((primScreenBounds.getHeight() - primaryStage.getHeight()) / 2);
                primaryStage.toFront();
                animation.play();
                log.info("showProgressView: done");
            });
        }
    }

    @Override
    public void closeProgressView() {
        // Blocks the caller until the JavaFX thread has stopped the animation and closed the
        // stage; a failure there is rethrown by join, wrapped in CompletionException. Called on
        // the JavaFX thread it would wait forever, because the queued task runs only after this
        // returns.
        CompletableFuture<Void> promise = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                animation.stop();
                log.info("animation completed");
                primaryStage.close();
                log.info("disposed");
                promise.complete(null);
            } catch (Throwable e) {
                promise.completeExceptionally(e);
            }
        });
        promise.join();
    }

    @Override
    public void showError(final String error) {
        Platform.runLater(() -> {
            showProgressView();
            // Queued after the show step that showProgressView may queue, so its play is undone.
            Platform.runLater(animation::stop);
            setTotalProgress(0.0);
            setPhaseProgress(0.0);
            setPhaseName("Ошибка");
            setStatusText(error);
        });
    }

    @Override
    public void setStatusText(String txt) {
        // Fields are written on the caller's thread and read when the queued refresh runs, so a
        // burst of calls may render the latest values several times.
        updaterText = txt;
        Platform.runLater(() -> text.setText(buildStatusText()));
    }

    @Override
    public void setPhaseName(String txt) {
        updaterPhaseName = txt;
        Platform.runLater(() -> text.setText(buildStatusText()));
    }

    @Override
    public void setStatusTextAndPhaseName(final String status, final String phaseName) {
        updaterText = status;
        updaterPhaseName = phaseName;
        Platform.runLater(() -> text.setText(buildStatusText()));
    }

    @Override
    public void setPhaseProgress(double frac) {
        updaterPhaseFrac = frac;
        Platform.runLater(() -> text.setText(buildStatusText()));
    }

    @Override
    public void setTotalProgress(double frac) {
        // Only the bar shows overall progress; phase progress appears as a percent in the label.
        Platform.runLater(() -> progressBar.setProgress(frac));
    }

    private String buildStatusText() {
        // Example: phase Loading, fraction 0.456 and text a.jar give Loading 46% a.jar; a zero
        // fraction leaves the percent empty and the doubled space is collapsed.
        String percent = updaterPhaseFrac > 0 ? (Math.round(updaterPhaseFrac * 100) + "%") : "";
        return (updaterPhaseName + " " + percent + " " + updaterText)
                .replaceAll("\\s\\s", " ");
    }
}
