package com.dorsavia.util.ffs.journal;

import com.dorsavia.Warning;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.TimeUtils;
import com.dorsavia.util.ffs.FFS;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Immediate cache for AsynchFFS replication.<br>
 * Provides a default implementation of {@link JournalManager}. With the exception of
 * {@link #getDescription()}, {@link #getTargetFFS()} and {@link #flushDelta(Journal)}, all methods can be
 * redefined if need be.
 * <p>
 * JournalManager can be used in two ways :
 * <ul>
 * <li>
 * <b>As a direct queue</b> : used by AsyncFFS.</li>
 * <li>
 * <b>As a delta queue</b> : used by FFSReplicator to deliver data.</li>
 * </ul>
 */
public abstract class CachingJournalManager implements JournalManager {

	// ////////////////////
	// STATIC MEMBERS
	// ////////////////////
	private static final Log	log			= Logging.get(CachingJournalManager.class);

	/**
	 * A delete is marked by this exact instance and is tested with ==. Stored values are always
	 * fresh copies, so an empty value never matches it.
	 */
	public static final byte[]	DELETE		= new byte[0];
	private static final int	INITIAL_CAPACITY	= 32;

	// ////////////////////
	// INSTANCE MEMBERS
	// ////////////////////

	/**
	 * The journal is now made volatile so that to make sure its state is always up to date in
	 * threads other than the disptach thread. It would be so for any thread other that does, say,
	 * some sort of store...
	 */
	protected volatile Journal	journal		= new Journal(INITIAL_CAPACITY);
	private int				maxJournalSize;
	private int				maxJournalSizeBeforeGivingUp;
	private boolean			lastFlushFailed;

	private boolean			inTransaction;
	private Journal			beforeTransaction;
	private Journal			previousBeforeTransaction;
	private int				sizeBeforeTransaction;
	private int				currentSize;
	private Task				task;
	private FFSGroupManager		master;
	private final Runnable		periodicFlush	= new Runnable() {

											@Override
											public void run() {
												if (log.isDebugEnabled()) {
													log.debug("Periodic flush!");
												}
												flush();
											}
										};

	private final AtomicBoolean		dirty		= new AtomicBoolean();
	private final AtomicBoolean		notified	= new AtomicBoolean();

	private final Runnable		flushTask		= new Runnable() {

											@Override
											public void run() {
												// dirty is cleared before each pass, so a write made
												// during a flush forces another pass. notified is
												// reset only after the loop, so flush() doesn't
												// queue a duplicate task meanwhile.
												do {
													dirty.set(false);
													flushJournalNow();
												} while (dirty.get());
												notified.set(false);
											}
										};

	private final Runnable		fsSyncTask		= new Runnable() {

											@Override
											public void run() {
												try {
													doSyncFS();
												} catch (IOException e) {
													log.error(e, e);
												}
											}
										};

	protected abstract void doSyncFS() throws IOException;

	protected boolean			disconnected;

	protected FFS				origin;

	protected boolean slave;

	protected final IEventQueue	queue;

	private long				pause;

	protected Journal previousJournal;

	protected abstract void doClose();

	protected abstract void doDestroy();

	/**
	 * Construct a CachingJournalManager whose flushes run on the supplied queue. <br>
	 * Periodic flushes can be scheduled with {@link #setupPeriodicFlush(LLTimer, long)}.
	 */
	public CachingJournalManager(IEventQueue queue) {
		this.queue = queue;
	}

	public void setMaxJournalSize(int maxJournalSize) {
		this.maxJournalSize = maxJournalSize;
	}

	public void setMaxJournalSizeBeforeGivingUp(int maxJournalSizeBeforeGivingUp) {
		this.maxJournalSizeBeforeGivingUp = maxJournalSizeBeforeGivingUp;
	}

	public void setupPeriodicFlush(LLTimer timer, long period) {
		if (slave) {
			throw new IllegalStateException();
		}
		task = timer.schedulePeriodic(periodicFlush, period);
	}

	/**
	 * Returns the estimated number of bytes that are pending writing.
	 */
	@Override
	public int getPendingSize() {
		return currentSize;
	}

	@Override
	synchronized public FFSDelta getDelta(FFSDelta delta) {
		if (delta == null) {
			delta = new SmartDelta(journal.copy());
		} else {
			((SmartDelta) delta).journal.merge(journal, false);
		}
		previousJournal = journal;
		journal = new Journal(INITIAL_CAPACITY);
		return delta;
	}

	@Override
	public void setMaster(FFSGroupManager master) {
		this.master = master;
		slave = true;
	}

	@Override
	public void merge(FFSDelta src, FFSDelta dest) {
		Journal s = ((SmartDelta) src).journal;
		Journal d = ((SmartDelta) dest).journal;
		// Entries already in dest are kept; only keys it lacks are taken from src.
		d.merge(s, true);
	}

	@Override
	public void flush(FFSDelta delta) throws IOException {
		Journal journal = ((SmartDelta) delta).journal;
		// After a failed flush, a delta larger than the limit is skipped and currentSize is left
		// as it is. With the limit left at 0, any non-empty delta is skipped once a flush has
		// failed.
		if (lastFlushFailed && currentSize > maxJournalSizeBeforeGivingUp) {
			// The data we have is too big to try anymore!
			log.error("Won't send delta again because its size: %s is over maxJournalSizeBeforeGivingUp = %s",
					currentSize, maxJournalSizeBeforeGivingUp);
			return;
		}
		try {
			flushDelta(journal);
			currentSize = 0;
			lastFlushFailed = false;
		} catch (IOException e) {
			lastFlushFailed = true;
			throw e;
		}
	}

	@Override
	synchronized public void store(String path, byte[] buf, int off, int len) throws IOException {
		if (path == null) {
			throw new NullPointerException("Null path not allowed.");
		}
		dirty.set(true);
		// Copied because callers may reuse buf; AbstractFFS passes per-thread buffers.
		byte[] clone = Arrays.copyOfRange(buf, off, off + len);
		byte[] old = journal.put(path, clone);
		if (previousJournal != null) {
			previousJournal.put(path, clone);
		}
		// Net growth of the estimate. Replacing a 100-byte value with 40 bytes gives -60, and
		// replacing the delete marker counts 0 old bytes.
		currentSize += len - (old == null ? 0 : old.length);
		if (!slave && maxJournalSize > 0 && currentSize >= maxJournalSize) {
			// Slaves are flushed by their master
			flush();
		}
	}

	@Override
	synchronized public void delete(String path) throws IOException {
		if (path == null) {
			throw new NullPointerException("Null path not allowed.");
		}
		dirty.set(true);
		if (previousJournal != null) {
			// The delete marker goes only in the current journal; getPendingChange checks that
			// first.
			previousJournal.remove(path);
		}
		byte[] old = journal.put(path, DELETE);
		if (old != null) {
			currentSize -= old.length;
		}
	}

	@Override
	synchronized public void destroy() throws IOException {
		if (task != null) {
			task.cancel();
		}
		queue.invokeLater(new Runnable() {

			@Override
			public void run() {
				doDestroy();
			}
		});
	}

	@Override
	synchronized public void close() throws IOException {
		if (!slave) {
			flush();
		} else if (master != null) {
			master.close();
		}
		if (task != null) {
			task.cancel();
		}
		queue.invokeLater(new Runnable() {

			@Override
			public void run() {
				doClose();
			}
		});
	}

	@Override
	synchronized public void clear() throws IOException {
		// The clear flag sits on the fresh journal, so the next flush of it wipes the target
		// before applying later writes.
		resetJournal();
		journal.clear();
	}

	@Override
	synchronized public boolean available() {
		return !journal.isEmpty();
	}

	@Override
	synchronized public void beginTransaction() {
		if (inTransaction) {
			throw new IllegalStateException("Transaction already in progress");
		}
		// Call flush to make sure the current state of the ffs is well
		// represented when this transaction started.
		if (!journal.isEmpty()) {
			flush();
		}
		inTransaction = true;
		beforeTransaction = journal.copy();
		previousBeforeTransaction = previousJournal == null ? null : previousJournal.copy();
		sizeBeforeTransaction = currentSize;
	}

	/**
	 * Runs on the queue thread. The journal is copied and reset under the lock, and flushDelta
	 * runs outside it, so writers are not blocked by I/O.
	 */
	protected void flushJournalNow() {
		if (lastFlushFailed && currentSize > maxJournalSizeBeforeGivingUp) {
			// The data we have is too big to try anymore!
			log.error("Won't send delta again because its size: %s is over maxJournalSizeBeforeGivingUp = %s",
					currentSize, maxJournalSizeBeforeGivingUp);
			return;
		}
		if (disconnected) {
			if (!tryReconnect()) {
				return;
			}
			disconnected = false;
		}
		Journal delta;
		synchronized (this) {
			if (inTransaction) {
				// Only the writes made before the transaction are sent; the others wait for commit.
				if (beforeTransaction.isEmpty()) {
					return;
				}
				delta = beforeTransaction.copy();
				previousBeforeTransaction = beforeTransaction;
				beforeTransaction = new Journal(INITIAL_CAPACITY);
				sizeBeforeTransaction = 0;
			} else {
				delta = journal.copy();
				resetJournal();
			}
		}
		if (pause > 0) {
			log.warn("Pausing for %dms for testing purposes...", pause);
			TimeUtils.sleep(pause);
		}
		try {
			flushDelta(delta);
			lastFlushFailed = false;
		} catch (Throwable e) {
			lastFlushFailed = true;
			log.error(e, "Error while flushing data: " + e);
			// The failed delta is merged back behind newer writes. The next flush tries to
			// reconnect first.
			switchToDisconnectedMode(delta);
		}
	}

	protected abstract boolean tryReconnect();

	private synchronized void switchToDisconnectedMode(Journal delta) {
		disconnected = true;
		journal.mergeBack(delta);
		if (beforeTransaction != null) {
			beforeTransaction.mergeBack(delta);
		}
	}

	protected abstract void flushDelta(Journal delta) throws IOException;

	@Override
	synchronized public void commit() throws IOException {
		// Cleared before flush(), which would otherwise return without scheduling anything.
		inTransaction = false;
		beforeTransaction = null;
		flush();
	}

	@Override
	synchronized public void rollback() {
		inTransaction = false;
		resetJournal();
		if (beforeTransaction != null) {
			journal = beforeTransaction;
			previousJournal = previousBeforeTransaction;
			currentSize = sizeBeforeTransaction;
			beforeTransaction = null;
		}
	}

	protected synchronized void resetJournal() {
		previousJournal = journal;
		journal = new Journal(INITIAL_CAPACITY);
		currentSize = 0;
	}

	@Override
	public void snap() {
		if (master != null) {
			master.snap();
		}
	}

	@Override
	public void setPause(long pause) {
		log.warn("Setting pause=" + pause, new Warning("ONLY FOR TEST PURPOSES!"));
		this.pause = pause;
	}

	@Override
	public void sync() {
		queue.sync();
	}

	@Override
	public void sync(boolean fs) {
		// Only off the dispatch thread does this block on queued tasks. On the dispatch thread it
		// falls back to sync().
		if (fs && !queue.isDispatchThread()) {
			try {
				queue.invokeAndWait(flushTask);
				queue.invokeAndWait(fsSyncTask);
			} catch (Exception e) {
				log.error(e, e);
			}
		} else {
			sync();
		}
	}

	@Override
	public void flush() {
		if (inTransaction) {
			// Do not flush while in transaction mode
			return;
		}
		// At most one flushTask is queued at a time; flushTask resets notified when it is done.
		if (notified.compareAndSet(false, true)) {
			queue.invokeLater(flushTask);
		}
	}

	public void setSlave(boolean slave) {
		this.slave = slave;
	}

	@Override
	public void setOrigin(FFS origin, FFS ffs) {
		this.origin = origin;
	}

	@Override
	public IEventQueue getQueue() {
		return queue;
	}

	protected final static class Journal {
		public final HashMap<String, byte[]> delta;
		private boolean					clear;

		Journal(int initialCapacity) {
			delta = new HashMap<String, byte[]>(initialCapacity);
			this.clear = false;
		}

		byte[] put(String key, byte[] value) {
			return delta.put(key, value);
		}

		byte[] remove(String key) {
			return delta.remove(key);
		}

		boolean containsKey(String key) {
			return delta.containsKey(key);
		}

		byte[] get(String key) {
			return delta.get(key);
		}

		void clear() {
			delta.clear();
			clear = true;
		}

		int size() {
			return delta.size();
		}

		public Journal copy() {
			Journal copy = new Journal(delta.size());
			copy.delta.putAll(delta);
			copy.clear = this.clear;
			return copy;
		}

		public boolean isEmpty() {
			// A cleared journal counts as non-empty even with no entries, so the clear still gets
			// flushed.
			return delta.isEmpty() && !clear;
		}

		/**
		 * Merge this Journal with the supplied one.
		 * 
		 * @param journal
		 * @param check
		 *        Whether we should check for previous data or not. Just to save time,
		 *        check=false should only be called by SmartDelta getDelta method which does
		 *        it on it before.
		 */
		public void merge(Journal journal, boolean check) {
			// First clearing to ensure there is at most one clear at a time.
			if (journal.clear) {
				// A clear in the incoming journal wipes older entries here first, so at most one
				// clear is carried.
				delta.clear();
			}
			clear = clear || journal.clear;
			if (!check) {
				delta.putAll(journal.delta);
			} else {
				for (Map.Entry<String, byte[]> e : journal.delta.entrySet()) {
					if (!delta.containsKey(e.getKey())) {
						delta.put(e.getKey(), e.getValue());
					}
				}
			}
		}

		void mergeBack(final Journal previous) {
			// Entries already present in 'this' journal are newer and win.
			// When 'this' journal is clear, the previous data is dropped: a
			// clear acts as a barrier and new data after it cannot be merged
			// with the previous one.
			if (clear) {
				return;
			}
			
			// A clear still carried by the failed delta is kept, so it is sent again.
			clear = previous.clear;
			for (Map.Entry<String, byte[]> e : previous.delta.entrySet()) {
				if (!delta.containsKey(e.getKey())) {
					delta.put(e.getKey(), e.getValue());
				}
			}
		}

		public boolean isClear() {
			return clear;
		}

		public Set<Map.Entry<String, byte[]>> entrySet() {
			return delta.entrySet();
		}

		public void updateKeySet(Set<String> keySet) {
			// A clear empties the set before the entries are applied on top of it.
			if (clear) {
				keySet.clear();
			}
			for (Map.Entry<String, byte[]> e : delta.entrySet()) {
				byte[] val = e.getValue();
				if (val == DELETE || val == null) {
					if (log.isDebugEnabled()) {
						log.debug("%s is deleted", e.getKey());
					}
					keySet.remove(e.getKey());
				} else {
					keySet.add(e.getKey());
				}
			}
		}
	}

	@Override
	public void setGroup(FFS[] replicas, int maxJournalSize, int maxJournalSizeBeforGivingUp,
			long backupPeriod) {
		// Nothing to do!
	}

	public synchronized byte[] getPendingChange(String key) {
		// containsKey is used because a present key decides the answer even when the previous
		// journal also has it. null means no pending change; DELETE means deleted.
		if (journal.containsKey(key)) {
			return journal.get(key);
		} else if (journal.isClear()) {
			return DELETE;
		} else if (previousJournal == null) {
			return null;
		} else {
			return previousJournal.get(key);
		}
	}

	static final class SmartDelta implements FFSDelta {

		public SmartDelta(Journal journal) {
			this.journal = journal;
		}

		private final Journal	journal;
	}

}
