package de.dravozo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds either a byte copy or an unread stream. Once the stream has been read successfully, only
 * the bytes remain.
 */
public class ContentStream {

	private final String contentType;
	private byte[] content;
	private InputStream contentStream;

	/**
	 * @param content
	 * @param contentType any string which identifies the content and allows
	 * the receiver to interpret the binary data.
	 * 
	 * @throws IllegalArgumentException
	 */
	public ContentStream(byte[] content, String contentType) throws IllegalArgumentException {
		// check arguments
		if(content == null)
			throw new IllegalArgumentException("The content can not be empty");
		// Both arguments are required; content is checked first, so two null arguments report the
		// content message.
		if(contentType == null)
			throw new IllegalArgumentException("The content type can not be empty");
		// copy data
		this.content = content.clone();
		this.contentType = contentType;
		this.contentStream = null;
	}

	/**
	 * @param content
	 * @param contentType any string which identifies the content and allows
	 * the receiver to interpret the binary data.
	 * 
	 * @throws IllegalArgumentException
	 */
	public ContentStream(InputStream content, String contentType) throws IllegalArgumentException{
		// check arguments
		if(content == null)
			throw new IllegalArgumentException("The content stream can not be empty");
		if(contentType == null)
			throw new IllegalArgumentException("The content type can not be empty");
		// keep the stream, it is read on demand
		this.content = null;
		this.contentType = contentType;
		// The stream is kept by reference and not read until getContent is called.
		this.contentStream = content;
	}

	/**
	 * @return the type of the content.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public String getType(){
		return contentType;
	}

	/**
	 * @return the content of the message as a byte array.
	 * It returns null if the content could not be read from an InputStream.
	 * Calling 'getContent' blocks the thread,
	 * until the content can be completely taken from the given InputStream.
	 * After calling getContent once, no more content will be read from the initial InputStream.
	 * If getContent was not called once and no content could be read from an InputStream
	 * an  empty byte array will be returned.
	 * <br><br>
     * List of method calls blocking the thread
     * read
     * <br>
	 */
	public byte[] getContent() {
		if(content == null){
			try {
				// Reads in 1024-byte chunks until read returns -1. For example, 2500 bytes arrive
				// as 1024, 1024 and 452.
				byte[] helpBuffer = new byte[1024]; 
				int read;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				while((read = contentStream.read(helpBuffer)) >= 0)
					out.write(helpBuffer, 0, read);
				// The result is cached, so every later call returns this same array without
				// reading again.
				content = out.toByteArray();
				try{
					// Failures while closing are ignored, since the bytes have already been
					// captured.
					contentStream.close();
			}
			catch (Exception e) {
			}
			contentStream = null;
			} catch (IOException e) {
				// On a read error, content stays null and the stream is kept. A later call reads
				// on from the stream's current position, and bytes read before the error are not
				// kept.
				return null;
			}
		}
		return content;
	}

	/**
	 * @return the content of the message as a input stream. All provided data is put into a
	 * new ByteArrayInputStream, so every user gets its own stream with data from
	 * the beginning.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public InputStream getContentStream() {
		// After the bytes are captured, each caller gets a fresh stream starting at byte 0. Before
		// that, all callers share the one original stream and its read position.
		if(content!=null){
			return new ByteArrayInputStream(content);
		}
		return contentStream;
	}

	/**
	 * @return the length of the message's content byte array.
	 * If the content wasn't already read from an InputStream, -1 will be returned.
     * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public int getLength() {
		// -1 means the stream has not been read yet, as opposed to 0 for empty content.
		return (content != null)?content.length:-1;
	}
}
