package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.utils;

import java.io.ByteArrayOutputStream;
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
	
	// constructor
	public MyOutputStream(OutputStream myos) {
		if (logFile==null) {
			try {
			logFile = new FileWriter("/mnt/sdcard/dravozoOutput.xml", true);
			} catch (IOException e) {
				e.printStackTrace();
			}			
	}
		os = myos;
	}
	
	@Override
	public void write(int oneByte) throws IOException {
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		os.write(buffer, offset, count);

		sb.write(sdf.format(new Date(System.currentTimeMillis())).getBytes());
		sb.write(" - ".getBytes());
		for (int i = offset; i < offset+count; i++) {
			sb.write(buffer[i]);
		}
		sb.write("\n".getBytes());
		sb.flush();
		
		if (logFile != null) logFile.write(sb.toString());
		sb.reset();
		if (logFile != null) logFile.flush();
	}
	
	@Override
	public void flush() throws IOException {
		os.flush();
	}
	
	@Override
	public void close() throws IOException {
		sb.close();
		if (logFile != null) logFile.close();
		os.close();
	}
	
}
