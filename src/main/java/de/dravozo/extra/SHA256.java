package de.dravozo.extra;

import de.dravozo.xml.Base64;

/**
 * Helper methods for calculating SHA256 digests.
 */
public class SHA256 extends SHA256Digest {

	/** Calculates a SHA256 digest based on the given parameters. */
	public static byte[] calculateDigest(String username,
								 	   String password,
									   byte[] nonce,
									   byte[] cnonce) {
		 
		// 1. assemble the digest input
		String inputDigest = new String(username+":"+password+
				":"+Base64.byteArrayToBase64(nonce)+
				":"+Base64.byteArrayToBase64(cnonce));

		// Unlike the MD5 variant, the nonces are Base64-encoded and everything is hashed in one
		// pass: "username:password:" + Base64(nonce) + ":" + Base64(cnonce).
		SHA256Digest DIGEST = new SHA256Digest();
		DIGEST.update(inputDigest.getBytes(), 0, inputDigest.getBytes().length);

		// 2. Get the digest.
		byte[] DIGESTByteArray = new byte[32];
		// doFinal writes the full 32-byte SHA-256 result from offset 0.
		DIGEST.doFinal(DIGESTByteArray, 0);

		return DIGESTByteArray;
	}
	
	 /**
	  * Calculates the SHA256 digest for a specific string.
	  */
	 public static byte[] calculateDigest(String data) {

		 SHA256Digest DIGEST = new SHA256Digest();
		 DIGEST.update(data.getBytes(), 0, data.getBytes().length);

		 byte[] DIGESTByteArray = new byte[32];
		 DIGEST.doFinal (DIGESTByteArray, 0);

		 return DIGESTByteArray;
	 }
}
