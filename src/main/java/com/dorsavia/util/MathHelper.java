package com.dorsavia.util;

/**
 * Some math helper functions.
 * 
 */
public class MathHelper {

	/**
	 * Rounds a double to the nearest multiple of precision.
	 * 
	 * @param value	the value to be rounded
	 * @param precision	the precision
	 * @return	the rounded value
	 */
	public static final double round(double value, double precision) {
		// Multiplies by the rounded reciprocal instead of dividing by precision. For example,
		// round(1.26, 0.1) uses factor 10, Math.round(12.6 + 0.000001) = 13, result 1.3. The small
		// nudge pushes values landing just below a half step upward. With precision >= 1,
		// round(1234, 100) gives 1200.
		if (precision < 1) {
			double factor = Math.round(1 / precision);
			return Math.round(factor * value + precision / 100000) / factor;
		} else
			return Math.round(value / precision) * precision;	
	}


	/**
	 * Rounds a double to the nearest multiple of precision used for exotic precision (such as 0.99999, 0.25001) 
	 * for which round() "fails" to round to integer multiples of the precision.
	 * The reciprocal of the precision is not rounded to an integer and the result is
	 * additionally rounded to 1e-8.
	 * 
	 * @param value	the value to be rounded
	 * @param precision	the precision
	 * @return	the rounded value
	 */
	public static final double roundExotic(double value, double precision) {
		if (precision < 1) {
			// The reciprocal is kept unrounded (about 3.99984 for 0.25001), and the result is
			// trimmed to 1e-8 to drop floating-point noise.
			double factor = 1/precision;
			return round(Math.round(factor * value + precision / 100000) / factor, 0.00000001);
		} else
			return Math.round(value / precision) * precision;	
	}
	

	/**
	 * Indexed by the number of decimals: PRECISION[n] is 10^-n, so MAX_NB_DECIMALS is 10.
	 */
	private static final double[] PRECISION = new double[] {1, 0.1, 0.01, 0.001, 0.0001,
			0.00001, 0.000001, 0.0000001, 0.00000001, 0.000000001, 0.0000000001};
	private static final int MAX_NB_DECIMALS = PRECISION.length - 1;
	private static final int DEFAULT_SIGNIFICANT_DIGITS = 10;
	
	/**
	 * Rounds the value to the given number of decimals after the comma.
	 * @param value the value to round
	 * @param nbDecimals the number of decimals after the comma
	 * @return the rounded value
	 * @throws IllegalArgumentException if the number of decimals is out of range
	 */
	public static final double roundDecimals(double value, int nbDecimals) {
		if(nbDecimals < 0 || nbDecimals > MAX_NB_DECIMALS) {
			throw new IllegalArgumentException("Invalid number of decimals: " + nbDecimals);
		}
		
		return round(value, PRECISION[nbDecimals]);
	}

	/**
	 * Used to check if a precision is exotic, ie, its reciprocal is not an integer.
	 *
	 * @param	precision
	 * @return	true if it is exotic
	 */
	public static final boolean isExotic(double precision) {
		if (precision < 1) {
			double inv = 1 / precision;
			// For example, 0.25 inverts to exactly 4 and is not exotic, while 0.3 inverts to
			// 3.333... and is. Precisions of 1 or more are never exotic.
			if (Math.abs(Math.round(inv) - inv) > 0.0001) return true;
		}
		return false;
	}
	
	/**
	 * Automatically rounds a value according to the given number of significant digits.
	 * @param value the value to round
	 * @param significantDigits the significant digits to keep
	 * @param roundIntegerPart iff <code>false</code> the digits before the comma are always kept.
	 * @return rounds the given value according to the significant digits
	 * @throws IllegalArgumentException if the number of the significant digits is out of range (&lt;= 0 or &gt; 17)
	 */
	public static double roundDigits(double value, int significantDigits, boolean roundIntegerPart) {
		if(significantDigits <= 0 || significantDigits > 17) {
			throw new IllegalArgumentException("Invalid number of significant digits: " + significantDigits);
		}
		
		// Math.round maps NaN to 0 and infinities to Long.MAX_VALUE or Long.MIN_VALUE.
		if(Double.isNaN(value) || Double.isInfinite(value)) return Math.round(value);
		
		final double precision;
		precision = getPrecision(Math.abs(value), significantDigits);
		
		// For example, 123456 with 4 digits has precision 100. It becomes 123500 when
		// roundIntegerPart is true and stays 123456 otherwise. 123.456 with 4 digits has precision
		// 0.1 and gives 123.5.
		if(precision >= 1 && roundIntegerPart == false) {
			return Math.round(value);
		} else
			return round(value, precision);
	}
	
	/**
	 * Compares the numbers according to the specification of <code>Double.compare(x, y)</code>
	 * and consideres {@link #DEFAULT_SIGNIFICANT_DIGITS} significant digits for numeric
	 * error removal.
	 * @param d1 the first value
	 * @param d2 the seoond value
	 * @return the comparison of the values
	 * @see #compare(double, double, int)
	 */
	public static int compare(double d1, double d2) {
		return compare(d1, d2, DEFAULT_SIGNIFICANT_DIGITS);
	}
	
	/**
	 * Compares the numbers according to the specification of <code>Double.compare(x, y)</code>,
	 * but considers values being equal when they differ less than the given number of significant digits.
	 * @param d1 the first value
	 * @param d2 the second value
	 * @param significantDigits the number of significant digits to consider as exact, less or more
	 * is ignored.
	 * @return the comparison of the values
	 */
	public static int compare(double d1, double d2, int significantDigits) {
		if(significantDigits <= 0 || significantDigits > 17) {
			throw new IllegalArgumentException("Invalid number of significant digits: " + significantDigits);
		}
		
		// values closer than the precision of the smaller one are considered equal
		final double delta = Math.abs(d1 - d2);
		// Identical values, infinite differences and NaN skip the tolerance and go straight to
		// Double.compare.
		if(delta > 0 && delta < Double.POSITIVE_INFINITY) {
			final double abs1 = Math.abs(d1);
			final double abs2 = Math.abs(d2);
			final double smaller;
			if(abs1 < abs2) smaller = abs1; else smaller = abs2;
			
			// The tolerance is relative to the smaller magnitude. For example, 1.0 and
			// 1.00000000001 with 10 digits differ by about 1e-11, below the precision 1e-9, so
			// they compare equal. A zero operand disables the tolerance.
			if(smaller > 0 && delta < getPrecision(smaller, significantDigits)) return 0;
		}
		
		return Double.compare(d1, d2);
	}
	
	/**
	 * Returns the step size of the last kept significant digit of the non-negative d.
	 */
	private static double getPrecision(double d, int significantDigits) {
		int digits = 0;
		
		if(d >= 1) {
			double c = 1, intPrecision = 1;
			// Counts the integer digits of d; each digit beyond significantDigits multiplies c by
			// 10.
			while(d >= intPrecision) {
				intPrecision *= 10;
				if(++digits > significantDigits) {
					c *= 10;
				}
			}
			
			if(digits >= significantDigits) {	// precision lies in the integer part
				return c;
			}
		} else if(d > 0) {
			// Finds the first non-zero decimal. For example, 0.00123 stops at 1000, and with 2
			// digits the result is 1e-4.
			double decimalPrecision = 1;
			
			// find the position of the first significant decimal digit
			while(d < 1/decimalPrecision) {
				decimalPrecision *= 10;
			}
			
			digits++;
			
			while(digits < significantDigits) {
				decimalPrecision *= 10;
				digits++;
			}
			
			return 1 / decimalPrecision;
		} else {	// zero, negative or NaN
			return 1e-17;
		}
		
		// remaining significant digits are in the decimal part
		
		double c = 1;
		while(digits < significantDigits) {
			c *= 10;
			digits++;
		}
		
		return 1 / c;
	}
}
