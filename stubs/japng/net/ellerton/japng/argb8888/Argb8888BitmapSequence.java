// Stand-in for the japng APNG library (not served by Maven Central): only what the launcher calls.
package net.ellerton.japng.argb8888;

import java.util.List;

import net.ellerton.japng.chunks.PngFrameControl;

/**
 * A decoded PNG: its default image and, for an APNG, the animation frames in file order.
 */
public class Argb8888BitmapSequence {
    public final Argb8888Bitmap defaultImage;
    private final List<Frame> animationFrames;

    public Argb8888BitmapSequence(Argb8888Bitmap defaultImage, List<Frame> animationFrames) {
        this.defaultImage = defaultImage;
        this.animationFrames = animationFrames;
    }

    public List<Frame> getAnimationFrames() {
        return animationFrames;
    }

    public static class Frame {
        public final PngFrameControl control;
        public final Argb8888Bitmap bitmap;

        public Frame(PngFrameControl control, Argb8888Bitmap bitmap) {
            this.control = control;
            this.bitmap = bitmap;
        }
    }
}
