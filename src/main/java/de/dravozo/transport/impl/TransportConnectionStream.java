/*
 * Wraps an input and an output stream supplied by the caller as a transport connection, flushing
 * the output after each completed message.
 */
package de.dravozo.transport.impl;

import de.dravozo.transport.TransportConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport connection over streams handed in by the caller (address "stream").
 */
public class TransportConnectionStream implements TransportConnection {
	private final InputStream in;
	private final OutputStream out;

	public TransportConnectionStream(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void messageCompleted() throws IOException {
		// Only flushes; both streams stay open.
		out.flush();
	}

	public void close() throws IOException {
		try {
			in.close();
		}
		finally {
			out.close();
		}
	}
}
