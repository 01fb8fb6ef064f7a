// Stand-in for the japng APNG library (not served by Maven Central): only what the launcher calls.
package net.ellerton.japng.error;

/**
 * Thrown when the input is not a valid PNG or APNG stream.
 */
public class PngException extends Exception {
    public PngException(String message) {
        super(message);
    }

    public PngException(String message, Throwable cause) {
        super(message, cause);
    }
}
