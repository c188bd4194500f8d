package com.dorsavia.util.ffs.journal;

/**
 * Class to turn on a JournalManager as Master.
 *
 */
public interface FFSGroupManager {

	/**
	 * To be called to tell master to get the available JournalManagers
	 * with date from their respective target, and ask for a new
	 * Delta from them.
	 */
	void snap();

	/**
	 * To notify the master, for a shutdown hook
	 * for example, that it is time to close
	 * everything.
	 */
	void close();

}
