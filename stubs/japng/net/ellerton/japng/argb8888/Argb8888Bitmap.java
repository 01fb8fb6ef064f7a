// Stand-in for the japng APNG library (not served by Maven Central): only what the launcher calls.
package net.ellerton.japng.argb8888;

/**
 * Pixels as ARGB ints, row by row.
 */
public class Argb8888Bitmap {
    public final int[] array;
    public final int width;
    public final int height;

    public Argb8888Bitmap(int[] array, int width, int height) {
        this.array = array;
        this.width = width;
        this.height = height;
    }

    public int[] getPixelArray() {
        return array;
    }
}
