/*
 * Wraps another InputStream and passes its data through unchanged, while copying bytes read
 * through the array read methods into a text file in the temporary directory. The single-byte read
 * and skip go straight to the wrapped stream and are not logged. The file is opened lazily on the
 * first array read, and close flushes and closes it before closing the wrapped stream.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class DebugInputStream extends InputStream {
    FileWriter logFile = null;
    InputStream is = null;
    // The log is kept in the app's private temporary folder, started afresh for each stream and
    // ends once it holds MAX_LOG_CHARS.
    static final int MAX_LOG_CHARS = 1024 * 1024;
    /**
     * Counts bytes written to the log so far, compared against MAX_LOG_CHARS.
     */
    int logged = 0;

    public DebugInputStream(InputStream is) {
        this.is = is;
    }

    @Override
    public void mark(int readlimit) {

    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        return is.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read so that these reads are logged too.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = is.read(buffer, byteOffset, byteCount);
        // Created on the first array read even when that read returns -1 at end of stream.
        if (null == logFile) {
            logFile = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "dravozoInput.txt"));
        }
        // The limit is checked before writing, so the last chunk can go past it. For example, with
        // logged at 1048000 a read of 1000 bytes is written in full, which leaves logged at
        // 1049000, above the 1048576 limit.
        if (read > 0 && logged < MAX_LOG_CHARS) {
            // Bytes are decoded with the platform default charset before they are written.
            logFile.write(new String(buffer, byteOffset, read));
            logged += read;
        }
        return read;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return is.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        return 0;
    }

    @Override
    public void close() throws IOException {
        if (logFile != null) {
            logFile.flush();
            logFile.close();
        }
        is.close();
    }
}
