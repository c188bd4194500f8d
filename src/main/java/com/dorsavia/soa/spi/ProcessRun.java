package com.dorsavia.soa.spi;

/**
 * Information holder about a process execution.
 */
public interface ProcessRun {
	/**
	 * Gets the internal number of the current run.
	 *
	 * @return a run number
	 */
	int getId();

	/**
	 * Gets the process id of the information holder object.
	 *
	 * @return an ID
	 */
	String getProcessId();

	/**
	 * Gets the start time of the process.
	 *
	 * @return a time stamp
	 */
	long getStartTime();

	/**
	 * Gets a classpath needed by the process. The classpath is not necessarily
	 * the actual value of the <code>java.class.path</code> property, but can be
	 * the one declared in a <code>jar</code> manifest.
	 *
	 * @return a classpath
	 */
	String getClassPath();
}
