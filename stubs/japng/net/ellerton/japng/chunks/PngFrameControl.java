// Stand-in for the japng APNG library (not served by Maven Central): only what the launcher calls.
package net.ellerton.japng.chunks;

/**
 * The fcTL chunk of an APNG frame: its place and size in the image and how long it is shown.
 */
public class PngFrameControl {
    public final int sequenceNumber;
    public final int width;
    public final int height;
    public final int xOffset;
    public final int yOffset;
    public final short delayNumerator;
    public final short delayDenominator;

    public PngFrameControl(int sequenceNumber, int width, int height, int xOffset, int yOffset,
                           short delayNumerator, short delayDenominator) {
        this.sequenceNumber = sequenceNumber;
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.delayNumerator = delayNumerator;
        this.delayDenominator = delayDenominator;
    }

    /**
     * delay_num / delay_den seconds; a denominator of 0 stands for 100.
     */
    public int getDelayMilliseconds() {
        int denominator = delayDenominator == 0 ? 100 : Short.toUnsignedInt(delayDenominator);
        return Short.toUnsignedInt(delayNumerator) * 1000 / denominator;
    }
}
