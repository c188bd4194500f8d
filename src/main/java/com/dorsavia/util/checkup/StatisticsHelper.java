package com.dorsavia.util.checkup;

import java.util.Collections;
import java.util.List;

/**
 * Helps building statistics about timing measurements.
 *
 */
public class StatisticsHelper {

	/**
	 * Percentiles for statistics.
	 */
	private double[] percentiles;
	/**
	 * Interesting threshold for statistics.
	 */
	private Comparable threshold;

	/**
	 * Default constructor.
	 */
	public StatisticsHelper() {
		super();
	}

	/**
	 * Constructor
	 * @param percentiles percentiles values for statistics
	 */
	public StatisticsHelper(double[] percentiles) {
		this.setPercentiles(percentiles);
	}

	/**
	 * Statistics percentiles setter
	 * @param percentiles percentiles values for statistics
	 */
	public void setPercentiles(double[] percentiles) {
		this.percentiles = percentiles;
	}

	/**
	 * Statistics threshold setter.
	 * @param threshold interesting threshold for statistics.
	 */
	public void setThreshold(Comparable threshold) {
		this.threshold = threshold;
	}

	/**
	 * Helper for computing time measurements percentiles for statistics.
	 * @param samples values.
	 * @return percentiles values; null if no percentiles have been set.
	 */
	public Object[] getPercentilesValues(List<? extends Comparable> samples) {
			
		if (this.percentiles == null) {
			return null;
		} else {
			// The array's runtime type is Number[], so a sample that is not a Number causes an
			// ArrayStoreException.
			Object[] result = new Number[this.percentiles.length];
			// This sorts the caller's list in place. An empty list makes the lookup below throw.
			Collections.sort(samples);
			int size = samples.size() - 1;
			for (int i = 0; i < this.percentiles.length; i++) {
				// Uses nearest rank, with percentiles expected between 0 and 1. Example: 11
				// samples with 0.95 gives round(10 * 0.95) = 10, which is the largest sample.
				result[i] = samples.get((int) Math.round(size * this.percentiles[i]));
			}
	
			return result;
		}
	
	}

	/**
	 * Helper for computing time measurements number of remarkable values for statistics.
	 * @param samples values.
	 * @return number of remarkable values; the number of samples if no threshold has been set.
	 */
	public int getNumberOfRemarkableValues(List<? extends Comparable> samples) {
		if (threshold == null) {
			return samples.size();
		} else {
			int result = 0;
			for (Comparable sample : samples) {
				// Samples equal to the threshold are counted as remarkable.
				if (sample.compareTo(threshold) >= 0) {
					result++;
				}
			}
	
			return result;
		}
	}
	
	/**
	 * Main for testing.
	 */
	public static void main(String[] args) {
		System.out.println("\u00b5s");
		System.out.println("\0B5s");
	}
}
