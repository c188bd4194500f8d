/*
 * Lists byte size units with their byte multipliers, converts counts between units, and formats a
 * byte count using the largest binary unit it reaches.
 */
package com.dorsavia.util.persist;

import com.dorsavia.util.MathHelper;

/**
 * Utility class to manipulate size units.
 */
public enum SizeUnit {
	BYTES("B", 1L),
	KILO("KB", 1000L), 
	KIBI("KiB", 1024L), 
	MEGA("MB", KILO.multiplier * 1000L), 
	MEBI("MiB", KIBI.multiplier * 1024L), 
	GIGA("GB", MEGA.multiplier * 1000L),
	GIBI("GiB", MEBI.multiplier * 1024L),
	PETA("PB", GIGA.multiplier * 1000L * 1000L), 
	PEBI("PiB", GIBI.multiplier * 1024L * 1024L);
	
	private final String symbol;
	private final long multiplier;
	
	SizeUnit(final String symbol, final long multiplier) {
		this.symbol = symbol;
		this.multiplier = multiplier;
	}

	/**
	 * Size is in this unit; MEBI.convert(2, KIBI) gives 2 * 1048576 / 1024 = 2048.
	 */
	public double convert(final long size, final SizeUnit unit) {
		if (unit == this) return size;

		final double ratio = (double) this.multiplier / unit.multiplier;
		return size * ratio;
	}
	
	
	private static final SizeUnit[] HUMAN_UNITS = new SizeUnit[] { 
		PEBI, GIBI, MEBI, KIBI, BYTES 
	};
	
	public static final String humanize(final long size) {
		final StringBuilder b = new StringBuilder(16);
		for (final SizeUnit unit : HUMAN_UNITS) {
			// The first unit, from largest down, that is not above size wins; 1536 gives integer
			// 1536 / 1024 = 1, so "1KiB". Zero or negative sizes match none and yield "0".
			if (size >= unit.multiplier) {
				if (unit.multiplier >= GIBI.multiplier) {
					b.append(MathHelper.roundDecimals((double)size / unit.multiplier, 2));
				} else {
					b.append(size / unit.multiplier);
				}
				b.append(unit.symbol);
				break;
			}
		}
		return (b.length() == 0) ? "0" : b.toString();
	}
}
