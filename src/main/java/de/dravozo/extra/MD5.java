package de.dravozo.extra;

/**
 * Helper methods for calculating MD5 digests.
 */
public class MD5 extends MD5Digest {

	/** Calculates an MD5 digest based on the given parameters. */
	public static byte[] calculateDigest(String username,
								 	   String password,
									   byte[] nonce,
									   byte[] cnonce) {
		 
		// 1. calculate HA1
		String inputHA1 = new String(username+":"+password);

		// HA1 is the MD5 of "username:password".
		MD5Digest HA1 = new MD5Digest();
		HA1.update(inputHA1.getBytes(), 0, inputHA1.getBytes().length);

		// 2. calculate HA2
		String inputHA2 = new String(byteArrayToHexString(nonce)
				+":"+byteArrayToHexString(cnonce));

		// HA2 hashes the lowercase hex forms of nonce and cnonce joined by a colon.
		MD5Digest HA2 = new MD5Digest();
		HA2.update(inputHA2.getBytes(), 0, inputHA2.length());

		// 3. now HA1 and HA2
		byte[] HA1ByteArray = new byte[16];
		byte[] HA2ByteArray = new byte[16];

		// Each doFinal writes the 16-byte MD5 result from offset 0, which is why both buffers are
		// 16 bytes.
		HA1.doFinal (HA1ByteArray, 0);
		HA2.doFinal (HA2ByteArray, 0);

		// The result is MD5(hex(HA1) + ":" + hex(HA2)); each hex part is 32 characters, so this
		// input is 65 characters.
		String inputDigest = new String(byteArrayToHexString(HA1ByteArray)
				+":"+byteArrayToHexString(HA2ByteArray));

		MD5Digest DIGEST = new MD5Digest();
		DIGEST.update(inputDigest.getBytes(), 0, inputDigest.length());

		// 4. Get the digest.
		byte[] DIGESTByteArray = new byte[16];
		DIGEST.doFinal(DIGESTByteArray, 0);
		 
		return DIGESTByteArray;
	}
	
	 /**
	  * Calculates the MD5 digest for a specific string.
	  */
	 public static byte[] calculateDigest(String data) {

		 MD5Digest HA = new MD5Digest();
		 HA.update(data.getBytes(), 0, data.getBytes().length);

		 byte[] DIGESTByteArray = new byte[16];
		 HA.doFinal (DIGESTByteArray, 0);

		 return DIGESTByteArray;
	 }
	
	 /**
	  * Copy from binary representation to String Hex (needed by MD5).
	  */
	 public static String byteArrayToHexString (byte[] b) {
        
		 // Every byte yields exactly two characters, so 16 bytes give 32. A null array throws
		 // NullPointerException.
		 StringBuffer buf = new StringBuffer ();
         int len = b.length;
         for (int i = 0; i < len; i++) {
        	 byte2hex (b[i], buf);
         }
         return buf.toString();
     }

	 /**
	  * Copy from binary representation to String Hex (needed by MD5).
	  */
	 private static void byte2hex (byte b, StringBuffer buf) {
        
		 char[] hexChars = { '0', '1', '2', '3',
				 			 '4', '5', '6', '7',
				 			 '8', '9', 'a', 'b',
				 			 'c', 'd', 'e', 'f'};
         // The mask comes before the shift because the byte is sign-extended to int; for byte -1
         // (0xff) this gives 15 and 15, i.e. "ff", where -1 >> 4 alone would give index -1.
         int high = ((b & 0xf0) >> 4);
         int low = (b & 0x0f);
         buf.append(hexChars[high]);
         buf.append(hexChars[low]);
     }
}
