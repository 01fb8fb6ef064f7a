package ch.qos.logback.core.rolling;

import java.io.File;
import java.io.IOException;

/**
 * Slightly modified {@link RollingFileAppender} that doesn't create early log file.
 * Modification of {@code openFile} method.
 *
 * @see RollingFileAppender
 */
public class LazyRollingFileAppender<E> extends RollingFileAppender<E> {
    @Override
    public void openFile(String fileName) throws IOException {
        lock.lock();
        try {
            // The stream is swapped under the appender lock, so appends that take the same lock
            // cannot interleave with the swap.
            File file = new File(fileName);
            LazyFileOutputStream lazyFos = new LazyFileOutputStream(file, append);
            setOutputStream(lazyFos);
        } finally {
            lock.unlock();
        }
    }
}
