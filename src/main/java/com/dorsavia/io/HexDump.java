package com.dorsavia.io;

import com.dorsavia.util.LogUtils;

import java.util.Arrays;
import java.util.Scanner;

/**
 * Utility class for hexadecimal dumps, used by connections and other classes for rendering
 * messages.
 * 
 */
public class HexDump {

	/** shared HexDump instance. */
	private static final HexDump INSTANCE = new HexDump(16, false);

	private final boolean offsets, eyeCandy;
	private final int nbChar;

	/**
	 * Instantiates the desired hex dump.
	 * 
	 * @param charsPerLine : number of chars per line (common format is 16,or 20 for variable
	 *       length text).
	 * @param offsets : activates offsets or not.
	 */
	public HexDump(int charsPerLine, boolean offsets) {
		this(charsPerLine, offsets, false);
	}

	/**
	 * Instantiates the desired hex dump.
	 * 
	 * @param charsPerLine : number of chars per line (common format is 16,or 20 for variable
	 *       length text).
	 * @param offsets : activates offsets or not.
	 * @param eyeCandy : makes the dump more eye friendly by using an extra space character in the
	 *       middle of each line.
	 */
	public HexDump(int charsPerLine, boolean offsets, boolean eyeCandy) {
		this.offsets = offsets;
		this.nbChar = charsPerLine;
		this.eyeCandy = eyeCandy;
	}

	/**
	 * Two lowercase hex digits for each unsigned byte value, e.g. 255 gives "ff".
	 */
	private static final char[][] STR_CONVERSION = new char[256][];

	static {
		for (int i = 0; i < 256; i++)
			STR_CONVERSION[i] = String.format("%02x", i).toCharArray();
	}

	public static void main(String[] args) {
		Scanner sc = new Scanner(System.in);
		System.out.println("Enter ASCII encoded data (each line will be converted separately):");
		while (sc.hasNextLine())
			System.out.println(toHexadecimalTrace(sc.nextLine()));
	}

	/** Renders the provided String as an hexadecimal trace. */
	public static String toHexadecimalTrace(String s) {
		return INSTANCE.toTrace(LogUtils.toBytes(s));
	}

	/** Renders the provided byte[] as an hexadecimal trace. */
	public static String toHexadecimalTrace(byte[] b) {
		return INSTANCE.toTrace(b);
	}

	/** Renders the provided String as hexadecimal trace, using the specified instance. */
	public String toTrace(String s) {
		return toTrace(LogUtils.toBytes(s));
	}

	/** Renders the provided byte[] as hexadecimal trace, using the specified instance. */
	public String toTrace(byte[] b) {
		// Sized at 5 chars per byte: 3 for hex, 1 for the text column, plus slack for offsets and
		// newlines.
		return append(new StringBuilder(b.length * 5), b).toString();
	}

	/** Appends a multi-line hexadecimal dump into the StringBuilder, using the specified instance. */
	public StringBuilder append(StringBuilder b, byte[] msg) {
		return append(b, msg, 0, msg.length);
	}

	/** Appends a multi-line hexadecimal dump into the StringBuilder, using the specified instance. */
	public StringBuilder append(StringBuilder b, byte[] msg, int offset, int length) {
		// One line per nbChar bytes; the last line is padded.
		for (int i = 0; i < length; i += nbChar) {
			if (offsets)
				b.append(toOffset(i));
			b.append(length - i < nbChar ? toHexLine(Arrays.copyOfRange(msg, offset + i, offset + length), 0)
					: toHexLine(msg, offset + i)).append('\n');
		}
		return b;
	}

	/**
	 * Only the low 16 bits are shown, as "hh:ll | ", so offsets wrap past 65535. Example: 300
	 * gives "01:2c | ".
	 */
	private char[] toOffset(int i) {
		char offset[] = new char[8];
		char hb[] = STR_CONVERSION[(i >> 8) & 0xff];
		char lb[] = STR_CONVERSION[i & 0xff];
		offset[0] = hb[0];
		offset[1] = hb[1];
		offset[2] = ':';
		offset[3] = lb[0];
		offset[4] = lb[1];
		offset[5] = ' ';
		offset[6] = '|';
		offset[7] = ' ';
		return offset;
	}

	private String toHexLine(byte[] buffer, int offset) {
		// The middle gap is used only for even widths above 8. With 16, bytes from 8 on move two
		// columns right.
		boolean eyeCandy = this.eyeCandy && nbChar > 8 && (nbChar % 2) == 0;
		int length = Math.min(buffer.length - offset, nbChar);
		// Layout: 3 chars per byte, '|' at separator, a space, then nbChar text chars. For width
		// 16 without the gap, '|' is at 48 and the line is 66 chars.
		int separator = 3 * nbChar + (eyeCandy ? 2 : 0);
		char result[] = new char[separator + 2 + nbChar];
		int split = nbChar / 2;

		Arrays.fill(result, ' ');
		result[separator] = '|';

		int pos = 0;
		for (; pos < length; pos++) {
			int start = 3 * pos + ((eyeCandy && pos >= split) ? 2 : 0);
			int v = buffer[pos + offset] & 0xff;
			result[start + 0] = STR_CONVERSION[v][0];
			result[start + 1] = STR_CONVERSION[v][1];
			result[separator + 2 + pos] = toPrintableChar(v);
		}
		// On a short final line, missing bytes show ".." in the hex area and spaces in the text
		// column.
		for (; pos < nbChar; pos++) {
			int start = 3 * pos + ((eyeCandy && pos >= split) ? 2 : 0);
			result[start + 0] = '.';
			result[start + 1] = '.';
		}
		return new String(result);
	}

	/**
	 * Only printable ASCII 32–126 is shown; every other value becomes '.'.
	 */
	private static char toPrintableChar(int b) {
		if (b >= 32 && b <= 126)
			return (char) b;
		return '.';
	}

}
