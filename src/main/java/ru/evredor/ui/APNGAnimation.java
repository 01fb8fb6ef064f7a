/*
 * Plays parsed APNG frames in an ImageView as an endlessly looping linear transition, and shows
 * the default frame when idle.
 */
package ru.evredor.ui;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class APNGAnimation extends Transition {

    private final List<Image> frames;
    private final ImageView canvas;
    private final APNGParser apng;

    public APNGAnimation(final APNGParser apng, final ImageView view) {
        long[] durations = apng.getFrames().stream().mapToLong(f -> f.frameDurationMillis).toArray();
        // Example: durations 100, 200 and 0 ms give a minimum of 100 and a 300 ms cycle; the frame
        // list gets one copy of the first, two of the second and none of the third. Integer
        // division drops remainders, so 150 ms counts as one copy.
        long minDuration = Arrays.stream(durations).filter(d -> d > 0).min().orElse(1L);
        long totalDuration = Arrays.stream(durations).sum();

        setCycleDuration(Duration.millis(totalDuration));
        setCycleCount(Transition.INDEFINITE);
        setInterpolator(Interpolator.LINEAR);

        // each frame is repeated proportionally to its duration, so frames are picked by linear interpolation
        frames = apng.getFrames().stream()
                .flatMap(frame -> IntStream.range(0, (int)(frame.frameDurationMillis / minDuration)).mapToObj(i -> frame.image))
                .collect(Collectors.toList());
        this.apng = apng;


        canvas = view;
        canvas.setImage(apng.defaultFrame().image);
    }

    @Override
    protected void interpolate(final double frac) {
        // With 4 entries, each holds a quarter of the cycle: frac 0.5 gives index 2, and frac 1.0
        // stays on the last entry.
        final int index = Math.min((int) (frac * frames.size()), frames.size() - 1);
        canvas.setImage(frames.get(index));
    }

    public void play() {
        // Rewinds so each play starts from the first frame rather than where stop left off.
        jumpTo(Duration.ZERO);
        super.play();
    }

    public void stop() {
        super.stop();
        // Stopping restores the default frame so the idle view never freezes mid-animation.
        canvas.setImage(apng.defaultFrame().image);
    }

}
