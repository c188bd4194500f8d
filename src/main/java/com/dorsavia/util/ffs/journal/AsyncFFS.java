/*
 * AsyncFFS puts a SmartManager journal in front of a FlatFileSystem: stores, deletes, clears,
 * commits and rollbacks go to the journal, and each is followed by a flush request that the
 * journal runs on the event queue. Reads and existence checks look at the journal's pending change
 * for a key first and fall back to the file only when there is none. Event queues are shared by
 * name through a static map, and each queue that gets created registers a shutdown hook that
 * drains it. close, destroy and the sync methods request a flush and then wait on the queue, so
 * journaled writes reach the file before they return.
 */
package com.dorsavia.util.ffs.journal;

import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.perf.PerfProfile;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.ffs.FFS;
import com.dorsavia.util.ffs.FlatFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A smart implementation of FlatFileSystem that uses an in-memmory buffer to reduce the number of I/O writes and syncs to the
 * disk under FFS.
 */
public class AsyncFFS extends AbstractFFS implements FFS {

	// ///////////////////////
	// STATIC MEMBERS
	// ///////////////////////
	private static final Log log = Logging.get(AsyncFFS.class);

	// ///////////////////////
	// INSTANCE MEMBERS
	// ///////////////////////
	private final SmartManager journal;

	private final FlatFileSystem ffs;

	private boolean			closed;
	private boolean			destroyed;

	/**
	 * Queues keyed by name; only read or written inside the synchronized getOrCreateQueue, so
	 * instances that ask for the same name share one dispatch thread.
	 */
	private static final Map<String, IEventQueue> queues = new HashMap<String, IEventQueue>();

	/**
	 * @deprecated Use constructor with IEventQueue
	 */
	@Deprecated
	public AsyncFFS(File file) throws IOException {
		this (file, getOrCreateQueue (AppContextUtils.getCurrentContext(true), "FFS-IO"));
	}
	
	public AsyncFFS(File file, IEventQueue queue) throws IOException {
		ffs = new FlatFileSystem (file);
		journal = new SmartManager(ffs, queue);
	}

	public static synchronized IEventQueue getOrCreateQueue(AppContext ctx, String name) {
		IEventQueue queue = queues.get(name);

		// A queue that has been disposed is replaced, and the map entry is overwritten with the
		// new queue.
		if (queue == null || queue.isDisposed()) {
			log.info("Creating FFS I/O thread [" + name + "]");
			final IEventQueue newQueue = createQueue(ctx, name);
			newQueue.getDispatchThread().setName(name);
			queue = newQueue;
			queues.put(name, newQueue);

			Thread hook = new Thread("FFS-IO-Flusher") {

				@Override
				public void run() {
					log.info("Flushing [" + newQueue.getName() + "]");
					newQueue.sync();
				}

			};
			// The hook is needed because the queue is built as a daemon, so pending writes could
			// otherwise be lost when the JVM exits.
			Runtime.getRuntime().addShutdownHook(hook);
		}

		return queue;
	}

	private static IEventQueue createQueue(AppContext ctx, String name) {
		return defaultQueueBuilder(ctx, name).get();
	}

	/**
	 * @deprecated Use queue builder with AppCtx
	 */
	@Deprecated
	public static EventQueueBuilder defaultBuilder(String name) {
		return defaultQueueBuilder(AppContextUtils.getCurrentContext(true), name);
	}
	
	public static EventQueueBuilder defaultQueueBuilder(AppContext ctx, String name) {
		PerfProfile perf = PerfProfile.get(ctx, PerfProfile.Service.FFS);
		// Low-latency mode is switched on only when the FFS perf profile does not use polling; the
		// poll times come from the same profile.
		return new EventQueueBuilder().name(name).capacity(8192).daemon(true).lowLatency(!perf.usePolling())
				.maxPollTime(perf.getMaxPollingNano(), TimeUnit.NANOSECONDS)
				.minPollTime(perf.getMinPollingNano(), TimeUnit.NANOSECONDS);
	}

	// //////////////////////////
	// TRANSACTION METHODS
	// //////////////////////////
	@Override
	public void beginTransaction() throws IOException {
		journal.beginTransaction();
	}

	// //////////////////////////
	// READ OPERATION
	// //////////////////////////
	@Override
	public byte[] cat(String key) throws IOException {
		byte[] change = journal.getPendingChange(key);
		// A null change means the journal holds nothing for this key. The DELETE sentinel is
		// compared by identity, so a pending delete raises FileNotFoundException instead of
		// reading stale bytes from disk.
		if (change != null) {
			if (change == SmartManager.DELETE) {
				throw new FileNotFoundException(key + " was just deleted");
			}
			return change;
		}

		return ffs.cat(key);
	}

	@Override
	public void sync(boolean fileSystem) throws IOException {
		// Order matters: flush queues the journal's flush task and sync waits for the queue to
		// drain, so the optional file-system sync sees every journaled write.
		journal.flush();
		journal.sync();
		if (fileSystem) {
			ffs.sync();
		}
	}

	// ////////////////
	// Destroy
	// ////////////////

	@Override
	public void clear() throws IOException {
		journal.clear();
		flushLater();
	}

	private void flushLater() {
		journal.flush();
	}

	@Override
	public void dispose() throws Exception {
		close();
	}

	@Override
	public void close() throws IOException {
		// A second close does nothing. closed is set before flushing, so store calls from then on
		// throw IllegalStateException.
		if (closed) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Closing " + this);
		}
		closed = true;
		flushLater();
		journal.close();
		// Passing false waits for queued work without forcing the underlying file to disk.
		sync(false);
	}

	@Override
	public void commit() throws IOException {
		journal.commit();
		flushLater();
	}

	@Override
	public boolean contains(String path) {
		byte[] change = journal.getPendingChange(path);
		if (change != null) {
			return change != SmartManager.DELETE;
		}
		return ffs.contains(path);
	}

	@Override
	public void delete(String path) throws IOException {
		journal.delete(path);
		flushLater();
	}

	@Override
	public void destroy() throws IOException {
		destroyed = true;
		journal.destroy();
		flushLater();
		sync(false);
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public boolean isClosed() {
		return ffs.isClosed();
	}

	@Override
	public boolean isEmpty() {
		// Both must hold, because data may still sit in the journal while the file is empty.
		return ffs.isEmpty() && journal.getPendingSize() == 0;
	}

	@Override
	public void copyTo(File dest, boolean bufferize) throws IOException {
		// Syncing first makes the copy include writes still pending in the journal.
		sync(true);
		ffs.copyTo(dest, bufferize);
	}

	@Override
	public File getFile() {
		return ffs.getFile();
	}

	@Override
	public String getString(String key) throws IOException {
		return new String(cat(key), StandardCharsets.UTF_8);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public String[] list() {
		// The key list comes from the journal, not from the file.
		return journal.list();
	}

	@Override
	public void rollback() throws IOException {
		journal.rollback();
		flushLater();
	}

	@Override
	public void snap() {
	}

	@Override
	public void store(String key, byte[] buf) throws IOException {
		store(key, buf, 0, buf.length);
	}

	@Override
	public void store(String key, byte[] buf, int off, int len) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Storing %d bytes into key %s in %s", len, key, this);
		}
		if (closed) {
			throw new IllegalStateException("Already closed: " + this);
		}
		journal.store(key, buf, off, len);
		flushLater();
	}

	@Override
	public void sync() throws IOException {
		sync(true);
	}

	public void setPause(long pause) {
		journal.setPause(pause);
	}

	@Override
	public String toString() {
		return "AsyncFFS@" + hashCode() + ": " + getFile();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// close returns at once if it was already called, so finalizing a closed instance does no
		// further work.
		close();
	}

	public SmartManager getJournal() {
		return journal;
	}

}
