/*
 * Wraps an OutputStream so each array write is forwarded first and then logged as a timestamped
 * line in a temp log file, mirroring MyInputStream but with its own logged counter. Single-byte
 * writes are forwarded without logging.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyOutputStream extends OutputStream {
	FileWriter logFile = null;
	OutputStream os = null; // output stream passed in constructor
	ByteArrayOutputStream sb = new ByteArrayOutputStream();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
	// The log is kept in the app's private temporary folder, started afresh for each stream and
	// ends once it holds MyInputStream.MAX_LOG_BYTES.
	int logged = 0;
	
	// constructor
	public MyOutputStream(OutputStream myos) {
		if (logFile==null) {
			try {
			logFile = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "dravozoOutput.xml"));
			} catch (IOException e) {
				e.printStackTrace();
			}			
	}
		os = myos;
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		os.write(oneByte);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Forwarding comes first, so a write that throws here is never logged.
		os.write(buffer, offset, count);

		sb.write(sdf.format(new Date(System.currentTimeMillis())).getBytes());
		sb.write(" - ".getBytes());
		for (int i = offset; i < offset+count; i++) {
			sb.write(buffer[i]);
		}
		sb.write("\n".getBytes());
		sb.flush();
		
		// As on the input side, the check precedes the write, so a 100-byte write adds 127 to
		// logged and the final record may pass the limit.
		if (logFile != null && logged < MyInputStream.MAX_LOG_BYTES) {
			logFile.write(sb.toString());
			logFile.flush();
			logged += sb.size();
		}
		sb.reset();
	}
	
	@Override
	public void flush() throws IOException {
		os.flush();
	}
	
	@Override
	public void close() throws IOException {
		sb.close();
		// logFile is null when opening it failed in the constructor.
		if (logFile != null) logFile.close();
		os.close();
	}
	
}
