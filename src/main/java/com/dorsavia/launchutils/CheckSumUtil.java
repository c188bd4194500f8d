/*
 * Computes SHA-1 digests of a file's bytes, read in 8 KB blocks, or of a string's UTF-8 bytes, and
 * renders them as 40 upper-case hex characters, two per byte, high nibble first.
 */
package com.dorsavia.launchutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 sums as upper-case hex. */
public final class CheckSumUtil {

	private CheckSumUtil() {
	}

	public static String computeSHA1(File file) throws IOException {
		MessageDigest md = sha1();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				md.update(buf, 0, n);
		}
		return hex(md.digest());
	}

	public static String computeSHA1(String s) {
		return hex(sha1().digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Each call gets a new MessageDigest, so no digest state is shared; a missing SHA-1 becomes
	 * IllegalStateException.
	 */
	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Byte 15 gives "0F" and -1 gives "FF", because & 15 drops the sign bits that >> 4 brings in.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16))).append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
		return sb.toString();
	}
}
