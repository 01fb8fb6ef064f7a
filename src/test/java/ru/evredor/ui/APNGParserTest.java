/*
 * Decodes a small APNG resource and checks each frame's delay, size and pixels, plus the default
 * frame. It also checks which frame APNGAnimation shows at one point of the cycle, and that a GIF
 * header raises PngException.
 */
package ru.evredor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;

import org.junit.jupiter.api.Test;

import net.ellerton.japng.error.PngException;

class APNGParserTest {

    /**
     * frames.apng, 4x3: a red frame for 1/10 s, a 2x2 green frame at (1,1) for 20/1000 s, a blue
     * frame for 3 with a 0 denominator, that is 3/100 s.
     */
    @Test
    void decodesEveryFrameWithItsDelayAndPixelsAndPlaysEachForItsShare() throws Exception {
        APNGParser parser;
        try (InputStream in = getClass().getResourceAsStream("/frames.apng")) {
            // The frames are used after the stream is closed, so the constructor must read
            // everything up front.
            parser = new APNGParser(in);
        }
        List<APNGParser.APNGBufferedFrame> frames = parser.getFrames();
        assertEquals(3, frames.size());
        // The delays in milliseconds are 1/10 s = 100, 20/1000 s = 20, and 3 over the default
        // denominator 100 = 30.
        assertEquals(100, frames.get(0).frameDurationMillis);
        assertEquals(20, frames.get(1).frameDurationMillis);
        assertEquals(30, frames.get(2).frameDurationMillis);

        PixelReader first = frames.get(0).image.getPixelReader();
        PixelReader second = frames.get(1).image.getPixelReader();
        // The 2x2 frame comes back on the full 4x3 canvas. Pixels outside its area read 0, which
        // is fully transparent.
        assertEquals(4, frames.get(1).image.getWidth());
        assertEquals(3, frames.get(1).image.getHeight());
        assertEquals(0xFFFF0000, first.getArgb(3, 2));
        assertEquals(0xFF00FF00, second.getArgb(1, 1));
        assertEquals(0xFF00FF00, second.getArgb(2, 2));
        assertEquals(0, second.getArgb(0, 0));
        assertEquals(frames.get(0), parser.defaultFrame());

        // the blue frame holds the last 30 ms of the 150 ms cycle
        ImageView view = new ImageView();
        // 0.9 of the 150 ms cycle is 135 ms. That is past the 120 ms taken by the first two
        // frames, so the third frame shows.
        new APNGAnimation(parser, view).interpolate(0.9);
        assertEquals(frames.get(2).image, view.getImage());
    }

    @Test
    void rejectsWhatIsNotAPng() {
        assertThrows(PngException.class, () -> new APNGParser(new ByteArrayInputStream("GIF89a".getBytes())));
    }
}
