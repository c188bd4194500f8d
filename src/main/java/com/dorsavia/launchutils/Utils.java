/*
 * Stream and file helpers: copying a stream with an 8 KB buffer, reading a stream or a file fully,
 * writing a string as UTF-8, and joining or stringifying arrays.
 */
package com.dorsavia.launchutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Utils {

	private Utils() {
	}

	/** Copies in to out; with close, both streams are closed afterwards, even on failure. */
	public static void pipe(InputStream in, OutputStream out, boolean close) throws IOException {
		pipe(in, out, close, new byte[8192]);
	}

	/**
	 * Reads until -1 and flushes out once at the end; with close, in is closed before out, and out
	 * is closed even if closing in throws.
	 */
	public static void pipe(InputStream in, OutputStream out, boolean close, byte[] buf) throws IOException {
		try {
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			out.flush();
		} finally {
			if (close) {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
	}

	/**
	 * in is left open for the caller.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pipe(in, out, false);
		return out.toByteArray();
	}

	public static String readAsString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void storeString(File file, String s) throws IOException {
		// With no open options, Files.write creates the file or truncates an existing one.
		Files.write(file.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	public static String join(String sep, String... parts) {
		return String.join(sep, parts);
	}

	public static String[] toStringArray(Object... args) {
		String[] res = new String[args.length];
		for (int i = 0; i < args.length; i++)
			res[i] = String.valueOf(args[i]);
		return res;
	}
}
