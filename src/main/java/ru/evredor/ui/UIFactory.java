/*
 * Builds and tears down the updater's user interface from classpath resources. createUpdaterView
 * loads an icon, an animation and a font, prepares the JavaFX progress view and returns it.
 * createHtmlInformationDialog shows a modal Swing message on the event thread and reports through
 * a future when it has been dismissed. resize scales the dialog icon, and terminateUI shuts the
 * JavaFX platform down.
 */
package ru.evredor.ui;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.text.Font;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evredor.Launcher;

public class UIFactory {
    private static final Logger log = LoggerFactory.getLogger(UIFactory.class);
    /**
     * The leading slash makes each path resolve from the classpath root when it is looked up
     * through Launcher.class.
     */
    private static final String K24_ICON_PATH = "/image/icon.png";
    private static final String UPDATE_APNG_PATH = "/image/upgrade-animation.png";
    private static final String ROBOTO_FONT_PATH = "/font/Roboto-Regular.ttf";

    @SuppressWarnings({"SameParameterValue"})
    public static UpdateProgressView createUpdaterView(int width, int height) throws Exception {
        // All three streams are opened together and closed when the block ends, so everything that
        // reads them must finish inside this block.
        try (InputStream icon = Launcher.class.getResourceAsStream(K24_ICON_PATH);
             InputStream upgradeAnimation = Launcher.class.getResourceAsStream(UPDATE_APNG_PATH);
             InputStream robotoFont = Launcher.class.getResourceAsStream(ROBOTO_FONT_PATH)
        ) {
            log.info("building view");
            Font font = Font.loadFont(robotoFont,15);

            BufferedImage iconImage = ImageIO.read(icon);
            // The animation stream, font and size are handed over before instance() is called, so
            // the view that is returned is the one just prepared.
            JavaFXUpdateProgressView.prepareInstance(upgradeAnimation, font, width, height);
            JavaFXUpdateProgressView view = JavaFXUpdateProgressView.instance();
            try {
                // Taskbar support varies by OS, so a failure here is only logged and the view is
                // still returned.
                Taskbar.getTaskbar().setIconImage(iconImage);
            } catch (UnsupportedOperationException |
                    SecurityException e) {
                log.warn("can't set taskbar image. probably OS doesn't support this feature. message: {}", e.getMessage());
            }
            return view;
        } catch (Exception e) {
            log.error("error", e);
            throw e;
        }
    }

    /**
     * Returns at once. The future completes normally after the user closes the dialog, or
     * exceptionally if loading the icon or showing the dialog fails.
     */
    public static CompletableFuture<Void> createHtmlInformationDialog(String title, String html){
        var completePromise = new CompletableFuture<Void>();
        // Swing cannot open windows when headless, so the future is completed straight away and
        // nothing is shown.
        if(!GraphicsEnvironment.isHeadless()) {
            EventQueue.invokeLater(() -> {
                try (InputStream iconStream = Launcher.class.getResourceAsStream(K24_ICON_PATH)) {
                    ImageIcon icon = new ImageIcon(UIFactory.resize(ImageIO.read(iconStream), 64,64));
                    // The frame is never made visible. It serves only as an always-on-top owner so
                    // that the dialog appears above other windows, and it is disposed once the
                    // dialog returns.
                    JFrame frame = new JFrame();
                    frame.setAlwaysOnTop(true);
                    // This call blocks the event thread until the dialog is dismissed. A message
                    // string that starts with an html tag is rendered as HTML by Swing.
                    JOptionPane.showMessageDialog(frame, html, title, JOptionPane.INFORMATION_MESSAGE, icon);
                    frame.dispose();
                    completePromise.complete(null);
                } catch (Exception e) {
                    log.error("error", e);
                    completePromise.completeExceptionally(e);
                }
            });
        } else {
            log.warn("Platform update message will not be shown due GraphicsEnvironment is headless");
            completePromise.complete(null);
        }
        return completePromise;

    }

    /**
     * Scales to exactly newW by newH without keeping the aspect ratio. Drawing into an ARGB buffer
     * keeps transparency.
     */
    public static BufferedImage resize(BufferedImage img, int newW, int newH) {
        Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
        BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = dimg.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        g2d.dispose();

        return dimg;
    }

    public static void terminateUI(){
        log.info("----------------- terminate ui ----------------- ");
        try {
            // Exceptions are logged rather than thrown, so shutdown never fails through this
            // method.
            Platform.exit();
        } catch (Exception e) {
            log.error("platform exit", e);
        }
    }
}
