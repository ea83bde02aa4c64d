/*
 * Produces lowercase hex MD5 digests: digest feeds each byte array into one MessageDigest in
 * order, and the helpers turn strings into those arrays and the digest back into hex. If the
 * algorithm is unavailable, the error is logged and an empty string is returned.
 */
package com.melsanex.epocutil;

import com.melsanex.logger.EPOCLogger;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EPOCCryptoUtils {

	private static final String DIGEST_ALGO = "MD5";

	public static String digest(byte[][] data) {
		try {
			MessageDigest md = MessageDigest.getInstance(DIGEST_ALGO);
			for (byte[] ba : data) {
				md.update(ba);
			}
			return byteArrayToHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			EPOCLogger.e(e);
			return "";
		}
	}

	/**
	 * The ticket is hashed as default-charset bytes, while both salts are decoded from hex first.
	 * Changing the order of ticket, user salt and app salt changes the result.
	 */
	public static String computePassword(String ticket, String userSalt, String appSalt) {
		byte[][] data = new byte[][] { ticket.getBytes(), hexStringToByteArray(userSalt),
				hexStringToByteArray(appSalt) };
		return digest(data);
	}
	
	public static String computeOneValue(String value){
		byte[][] data = new byte[][]{value.getBytes()} ;
		return digest(data);
	}

	private static String byteArrayToHexString(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF reads the byte as unsigned, so -1 gives ff; values below 16, such
			// as 5, get a leading 0 and give 05.
			String hs = Integer.toHexString(b[i] & 0xFF);
			if (hs.length() < 2) {
				sb.append('0');
			}
			sb.append(hs);
		}
		return sb.toString();
	}

	private static byte[] hexStringToByteArray(String in) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		if (in == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// Characters are taken in pairs, so 0aff gives bytes 10 and 255; a lone trailing character
		// never completes a pair and is dropped.
		for (int i = 0; i < in.length(); i++) {
			sb.append(in.charAt(i));
			if (sb.length() > 1) {
				outStream.write(Integer.parseInt(sb.toString(), 16));
				sb = new StringBuffer();
			}
		}
		return outStream.toByteArray();
	}

}
