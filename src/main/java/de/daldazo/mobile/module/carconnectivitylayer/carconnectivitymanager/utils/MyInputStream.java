/*
 * Wraps an InputStream so each bulk read is returned unchanged and also written, as one
 * timestamped line, to a log file opened by the constructor; sb gathers each line and is cleared
 * after it. Single-byte reads and skips bypass logging.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyInputStream extends InputStream {
	FileWriter logFile = null;
	InputStream is = null; // input stream passed in constructor
	ByteArrayOutputStream sb = new ByteArrayOutputStream();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
	// The log is kept in the app's private temporary folder, started afresh for each stream and
	// ends once it holds MAX_LOG_BYTES.
	static final int MAX_LOG_BYTES = 1024 * 1024;
	int logged = 0;

	// constructor
	public MyInputStream(InputStream myis) {
		if (logFile == null) {
			try {
				logFile = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "dravozoInput.xml"));
			} catch (IOException e) {
				// If opening fails, logFile stays null and reads still pass through unlogged.
				e.printStackTrace();
			}
		}
		is = myis;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// At end of stream bytes is -1, so the loop is skipped, yet a timestamp-only line is still
		// logged.
		int bytes = is.read(buffer, byteOffset, byteCount);
		sb.write(sdf.format(new Date(System.currentTimeMillis())).getBytes());
		sb.write(" - ".getBytes());
		for (int i = 0; i < bytes; i++) {
			sb.write(buffer[byteOffset+i]);
		}
		sb.write("\n".getBytes());
		sb.flush();
		// The limit is checked before writing, so the last record may pass it; a record is 27
		// bytes plus payload, e.g. a 100-byte read adds 127.
		if (logFile != null && logged < MAX_LOG_BYTES) {
			logFile.write(sb.toString());
			logFile.flush();
			logged += sb.size();
		}
		sb.reset();
		return bytes;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read() throws IOException {
		return is.read();
	}

	@Override
	public int available() throws IOException {
		return 0;
	}

	@Override
	public void close() throws IOException {
		sb.close();
		if (logFile != null) {
			logFile.close();
		}
		is.close();
	}

	@Override
	public void mark(int readlimit) {

	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void reset() throws IOException {
		// Marks are not kept, so reset always fails.
		throw new IOException();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return is.skip(byteCount);
	}
}
