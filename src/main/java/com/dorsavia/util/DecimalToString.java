/*
 * Appends a double to a StringBuilder in plain decimal form with at least one fraction digit and
 * no grouping separators. NaN and infinities are appended as Java prints them. For magnitudes from
 * 1e-4 up to 1e10 it checks whether the value sits just past a short decimal because of binary
 * rounding, and in that case prints the rounded digits itself. Every other value goes to a shared
 * DecimalFormat allowing up to 50 fraction digits.
 */
package com.dorsavia.util;

import java.text.DecimalFormat;
import java.util.Locale;

public final class DecimalToString {
	private DecimalToString() {
	}

	private final static DecimalFormat F = (DecimalFormat) DecimalFormat
			.getInstance(Locale.ENGLISH).clone();
	static {
		F.setMinimumFractionDigits(1);
		F.setMaximumFractionDigits(50);
		F.setGroupingUsed(false);
	}

	public static StringBuilder decimalToString(final StringBuilder sb,
			final double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			sb.append(d);
		} else {
			final double dp = Math.abs(d);
			if (dp < 1e-4) {
				sb.append(F.format(d));
			} else if (dp < 1e4) {
				// Scales to 12 decimals with a half-unit bias; a remainder of 4 to 6 in the last
				// five digits marks noise, e.g. 0.1 gives about 100000000005, remainder 5, so
				// lng/100000 = 1000000 prints "0.1".
				long lng = (long)((dp + 5e-12d) * 1e12d);
				int remain;
				if (((remain = (int)(lng % 100000L)) <= 6)
						&& remain >= 4) {
					lng /= 100000L;
					if (d < 0) {
						sb.append('-');
					}
					sevenDecimalDigit(sb, lng);
				} else {
					sb.append(F.format(d));
				}
			} else if (dp < 1e10) {
				// Same test at 8 decimals using only the last digit, e.g. 12345.5 gives
				// 1234550000005, last digit 5, so /10 = 123455000000 prints "12345.5".
				long lng = (long)(  (dp + 5e-8d) * 1e8d);
				if (lng % 10L <= 5L && lng % 10L >= 4L) {
					lng /= 10L;
					if (d < 0) {
						sb.append('-');
					}
					sevenDecimalDigit(sb, lng);
				} else {
					sb.append(F.format(d));
				}
			} else {
				sb.append(F.format(d));
			}
		}
		return sb;
	}
	
	
	//------------------------------------------------------
	private static void sevenDecimalDigit(final StringBuilder sb,
			 final long lng ) {
		sb.append(lng / 10000000L);
		sb.append('.');
		int itg = (int) (lng % 10000000L);
		sb.append((char) ('0' + itg / 1000000));
		itg %= 1000000;
		if (itg != 0) {
			sb.append((char) ('0' + itg / 100000));
			itg %= 100000;
			if (itg != 0) {
				sb.append((char) ('0' + itg / 10000));
				itg %= 10000;
				if (itg != 0) {
					sb.append((char) ('0' + itg / 1000));
					itg %= 1000;
					if (itg != 0) {
						sb.append((char) ('0' + itg / 100));
						itg %= 100;
						if (itg != 0) {
							sb.append((char) ('0' + itg / 10));
							itg %= 10;
							if (itg != 0) {
								sb.append((char) ('0' + itg));
							}
						}
					}
				}
			}
		}
	}
}
