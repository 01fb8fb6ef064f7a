/*
 * The write overloads get their stream from out(), which opens the file on first use and keeps it
 * in out. flush and close act only on a stream that is already open.
 */
package ch.qos.logback.core.rolling;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens its file, creating the parent folders, only on the first write; flushing or closing it
 * before that creates nothing.
 */
public class LazyFileOutputStream extends OutputStream {
    private final File file;
    private final boolean append;
    /**
     * This is null until the first write. After that the same stream serves every later write,
     * flush and close.
     */
    private OutputStream out;

    public LazyFileOutputStream(File file, boolean append) {
        this.file = file;
        this.append = append;
    }

    private OutputStream out() throws IOException {
        if (out == null) {
            // getAbsoluteFile gives a bare name such as launcher.log the working directory as its
            // parent. On the relative File, getParentFile would return null.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // When append is true, an existing file is extended. When it is false, the file is
            // truncated on this first write.
            out = new FileOutputStream(file, append);
        }
        return out;
    }

    @Override
    public void write(int b) throws IOException {
        out().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out().write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }
}
