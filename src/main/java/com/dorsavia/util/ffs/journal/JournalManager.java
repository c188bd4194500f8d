package com.dorsavia.util.ffs.journal;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.util.ffs.FFS;

import java.io.IOException;

/**
 * Journal management to optimise ffs.
 *<br>
 * It stores changes in memory and send them at ones periodically.<br>
 * There are two ways to use it:
 * <ul>
 * <li><b>Active:</b> write to this instance instead of ffs. Whenever write occured, some data will
 * be sent to ffs. This should be used by AsynchFFS.
 * <li><b>Passive or Delta:</b> the instance to merge file change. In this case, there is another master instance linked to this source instance.
 * When the master gets active, it periodically calls the method calls {@link #getDelta(FFSDelta)}, in order
 * to compact its deltas. Moreover, it can call {@link #snap()} to start a snapshot of any changes made by source.
 * </ul>
 * <p>
 * When using the passive, or delta, way of use, it is really important to guarantee thattask are processed in the same order
 * than there initialisation.
 * Failing this would lead data corruption!
 */
public interface JournalManager {

	/**
	 * <b>Active</b> Immediately adds a store task to the linked ffs.
	 */
	void store(String path, byte[] buf, int off, int len) throws IOException;

	/**
	 * <b>Active</b> Immediately adds a delete task to the linked ffs.
	 */
	void delete(String path) throws IOException;

	/**
	 * Destroys the linked ffs.
	 */
	void destroy() throws IOException;

	/**
	 * Active way : Indicate that started operations are part of an atomic transaction.
	 */
	void beginTransaction();

	/**
	 * Active way : Indicates that changes made since {@link #beginTransaction()} have been
	 * approved.
	 * In other word notifies this JournalManager to update the linked ffs.<br>
	 * On error, changes should be rolledback.
	 * <br> if {@link #beginTransaction()} has not been previously called, this method should update
	 * the linked ffs to photograph the current state of the source ffs.
	 */
	void commit() throws IOException;

	/**
	 * Active way : Rollback changes since {@link #beginTransaction()}
	 */
	void rollback();

	/**
	 * Asks the master, if any, to take a snapshot of the pending changes.
	 */
	void snap();

	/**
	 * Discards pending changes and clears the linked ffs.
	 */
	void clear() throws IOException;

	/**
	 * Stop all operations and close the linked ffs.
	 */
	void close() throws IOException;

	/**
	 * Active way : Whether the manager contains pending data to its destination ffs.
	 * <br>
	 */
	boolean available();

	/**
	 * Delta way : Sets the master {@link FFSGroupManager} for this JournalManager and turn it on
	 * as Master. Switches to Delta way of use.
	 * <br>
	 * Implementation should insure two JournalManagers work concurently.
	 */
	public void setMaster(FFSGroupManager master);

	/**
	 * Delta way : method to produce the delta, or remove case the delta produced by the master itself
	 * and ask the manager for the new Delta, in order to compact their last Delta.
	 */
	public FFSDelta getDelta(FFSDelta from)  throws IOException;

	/**
	 * Delta way : Flush the supplied delta. Data are immediately copied to the target ffs.
	 */
	public void flush(FFSDelta delta) throws IOException;

	/**
	 * Returns ffs to which this JournalManager is destined.
	 */
	FFS getTargetFFS();

	/**
	 * Estimated bytes not yet written. AtomicFFSReplicator compares it with its maxBufferSize to
	 * trigger an early flush; a value of 0 does not prove there is nothing to write.
	 */
	public int getPendingSize();

	/**
	 * Link and model FFS to get access to ffs methods.
	 *
	 */
	void setTarget(FFS ffs);

	/**
	 * The origin FFS is the first one linked to the master FFS.
	 * Only the very first JournalManager will have it linked to true
	 * and it will be linked to this it
	 *
	 */

	void setOrigin(FFS origin, FFS ffs);

	/**
	 * To be invoked to force a pause for testing purposes.
	 * The supplied pause (in milliseconds) will be inserted
	 * before each flush of the journal.
	 * <br>
	 */
	public void setPause(long pause);

	/**
	 * Asks for a delayed delta flush.
	 */
	public void flush();

	/**
	 * Returns the linked queue
	 */
	public IEventQueue getQueue();

	/**
	 * All pending tasks of the linked queue will be finished.
	 * In transaction period tasks are virtually finished.
	 * @throws IOException
	 */
	public void sync() throws IOException;

	/**
	 * @param fileSystem
	 * 		Whether physical data should be synchronized with file(s)
	 * @throws IOException
	 */
	public void sync(boolean fileSystem) throws IOException;

	/**
	 * Method to give the linked JournalManager information on the other linked JournalManager, as part of
	 * its group. Useful for knowing this JournalManager's place in the linked ffs group.
	 *
	 * @param replicas
	 * @param maxJournalSize
	 * @param maxJournalSizeBeforGivingUp
	 * @param backupPeriod
	 */
	public void setGroup(FFS[] replicas, int maxJournalSize, int maxJournalSizeBeforGivingUp,
			long backupPeriod);

	/**
	 * Returns a description of this JournalManager.<br>
	 * Will mostly be used to print error messages.
	 */
	String getDescription();

	/**
	 * Folds src into dest, and both must come from this manager's getDelta. In
	 * CachingJournalManager both are cast to its own delta type, and entries already in dest are
	 * kept over those from src.
	 */
	void merge(FFSDelta src, FFSDelta dest);
}
