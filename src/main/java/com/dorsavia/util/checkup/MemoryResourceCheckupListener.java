package com.dorsavia.util.checkup;

/**
 * Values arrive in megabytes as doubles, in the order max, total, free.
 */
public interface MemoryResourceCheckupListener {

	/**
	 * Called at each checkup.
	 * 
	 * @param max
	 *            the maximum memory dedicated to the JVM
	 * @param total
	 *            the total memory currently allocated to the JVM
	 * @param free
	 *            the total memory currently available to the JVM
	 */
	public void handleCheckup(double max, double total, double free);

}
