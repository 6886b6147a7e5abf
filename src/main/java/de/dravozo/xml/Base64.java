package de.dravozo.xml;

/**
 * Base64 (xs:base64Binary) conversion for binary values and nonces.
 */
public final class Base64 {

	public static String byteArrayToBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] base64ToByteArray(String text) throws IllegalArgumentException {
		return java.util.Base64.getDecoder().decode(text);
	}
}
