/*
 * Wraps java.util.Base64: encoding gives either MIME lines of 76 characters with platform
 * separators or one unbroken line, and decoding uses the MIME decoder, which skips line breaks.
 */
package com.dorsavia.util.crypt;

public class Base64 {

	private static final byte[] NEW_LINE = System.getProperty("line.separator").getBytes();
	

	public static String encode(byte[] b, boolean breakLine) {
		java.util.Base64.Encoder encoder;
		if (breakLine)
			encoder = java.util.Base64.getMimeEncoder(76, NEW_LINE);
		else
			encoder = java.util.Base64.getEncoder();
		
		return new String(encoder.encode(b));
	}
	
	public static byte[] decode(byte[] b) {
		return java.util.Base64.getMimeDecoder().decode(b);
	}


}
