/*
 * Decodes an APNG stream with japng into full-size JavaFX images with per-frame delays, ordered by
 * sequence number, for APNGAnimation to play. Each frame is drawn on its own transparent canvas of
 * the default image's size at its offset, without combining it with earlier frames.
 */
package ru.evredor.ui;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import net.ellerton.japng.Png;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence;
import net.ellerton.japng.error.PngException;

public class APNGParser {


    /**
     * Pairs a decoded image with its delay in milliseconds; the fields have package access so
     * APNGAnimation reads them directly.
     */
    static class APNGBufferedFrame {
        Image image;
        long frameDurationMillis;
        public APNGBufferedFrame(final Image image, final long frameDurationMillis) {
            this.image = image;
            this.frameDurationMillis = frameDurationMillis;
        }
    }

    private final List<APNGBufferedFrame> apngFrames;
    private final APNGBufferedFrame defaultFrame;

    public APNGParser(final InputStream apngStream) throws PngException {
        Argb8888BitmapSequence apng = Png.readArgb8888BitmapSequence(apngStream);


        int imgWidth = apng.defaultImage.width;
        int imgHeight = apng.defaultImage.height;

        List<APNGBufferedFrame> imgFrames = apng.getAnimationFrames().stream()
                .filter(frame -> frame.bitmap.array.length > 1)
                .sorted(Comparator.comparing(f -> f.control.sequenceNumber))
                .map(frame -> buildFrame(frame, imgWidth, imgHeight))
                .collect(Collectors.toList());


        // At least one frame must survive filtering, or get(0) throws.
        this.apngFrames = imgFrames;
        this.defaultFrame  = imgFrames.get(0);
    }

    public List<APNGBufferedFrame> getFrames() {
        return apngFrames;
    }

    public APNGBufferedFrame defaultFrame() {
        return defaultFrame;
    }

    /**
     * setRGB writes the frame's width by height block at its x and y offsets with the frame width
     * as scan stride, then the buffer is copied pixel by pixel into a WritableImage. Example: a 10
     * by 10 frame at offset 5, 5 in a 20 by 20 canvas fills the lower right quarter and leaves the
     * rest transparent.
     */
    private APNGBufferedFrame buildFrame(Argb8888BitmapSequence.Frame frame, final int width, final int height) {
        int[] pixels = frame.bitmap.getPixelArray();
        BufferedImage frameBuffer = new BufferedImage(width , height, BufferedImage.TYPE_INT_ARGB);
        frameBuffer.setRGB(
                frame.control.xOffset, frame.control.yOffset,
                frame.control.width, frame.control.height,
                pixels, 0, frame.control.width
        );

        WritableImage wr = new WritableImage(frameBuffer.getWidth(), frameBuffer.getHeight());

        PixelWriter pw = wr.getPixelWriter();
        for (int x = 0; x < frameBuffer.getWidth(); x++) {
            for (int y = 0; y < frameBuffer.getHeight(); y++) {
                pw.setArgb(x, y, frameBuffer.getRGB(x, y));
            }
        }
        return new APNGBufferedFrame(wr, frame.control.getDelayMilliseconds());
    }
}
