/*
 * Lists byte-size units in a decimal and a binary series, each with a symbol and a byte
 * multiplier. It converts an amount between units, or formats a byte count with the largest binary
 * unit that fits.
 */
package com.dorsavia.units;

import com.dorsavia.util.MathHelper;

public enum SizeUnit {
    BYTES("B", 1),
    KILO("KB", 1000),
    KIBI("KiB", 1024),
    MEGA("MB", KILO.multiplier * 1000),
    MEBI("MiB", KIBI.multiplier * 1024),
    GIGA("GB", MEGA.multiplier * 1000),
    GIBI("GiB", MEBI.multiplier * 1024),
    PETA("PB", GIGA.multiplier * 1000 * 1000),
    PEBI("PiB", GIBI.multiplier * 1024 * 1024);

    private final String symbol;
    private final long multiplier;

    SizeUnit(String symbol, long multiplier) {
        this.symbol = symbol;
        this.multiplier = multiplier;
    }

    /**
     * Treats size as a count of this unit and returns it in unit. For example, KILO.convert(3,
     * BYTES) gives 3 * (1000 / 1) = 3000.0.
     */
    public double convert(long size, SizeUnit unit) {
        if (unit == this) {
            return size;
        } else {
            double ratio = (double) multiplier / unit.multiplier;
            return size * ratio;
        }
    }

    private static final SizeUnit[] HUMAN_UNITS = new SizeUnit[]{PEBI, GIBI, MEBI, KIBI, BYTES};

    public static String humanize(long size) {
        StringBuilder b = new StringBuilder(16);
        for (SizeUnit unit : HUMAN_UNITS) {
            // Units are tried from largest to smallest. 1536 bytes skips PiB, GiB and MiB and
            // stops at KiB: integer division gives 1536 / 1024 = 1, so the result is "1KiB". GiB
            // and PiB are rounded to two decimals instead. Sizes below 1 fall through to "0".
            if (size >= unit.multiplier) {
                if (unit.multiplier >= GIBI.multiplier) {
                    b.append(MathHelper.roundDecimals(size / (double) unit.multiplier, 2));
                } else {
                    b.append(size / unit.multiplier);
                }
                b.append(unit.symbol);
                return b.toString();
            }
        }
        return "0";
    }
}
