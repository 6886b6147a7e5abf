package de.dravozo.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open connection of a transport: the two streams the protocol runs on.
 */
public interface TransportConnection {

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	/** Called by the writer after each complete message. */
	public void messageCompleted() throws IOException;

	public void close() throws IOException;
}
