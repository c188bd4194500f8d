package com.dorsavia.util.ffs.journal;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.ffs.AbstractFFSFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically flushes the deltas of a group of journal managers.
 */
public class AtomicFFSReplicator implements FFSGroupManager, Runnable {

	// //////////////////////
	// STATIC MEMBERS
	// //////////////////////
	private static final Log log = Logging.get(AtomicFFSReplicator.class);

	private final AppContext	ctx;

	// //////////////////////
	// INSTANCE MEMBERS
	// //////////////////////
	private final JournalManager[]	mgr;

	private FFSDelta[]		deltas;

	private boolean			dataAvailable;

	private int				maxBufferSize;

	private Task			task;

	private final IEventQueue queue;

	protected long backupPeriod;

	/**
	 * Creates a replicator for the specified journal managers.
	 * 
	 * @param ctx
	 *            The application context.
	 * @param mgr
	 *            The journal managers to replicate; the queue of the first one is used.
	 */
	public AtomicFFSReplicator(AppContext ctx, JournalManager... mgr) {
		this.ctx = ctx;
		this.mgr = mgr;
		// deltas[i] always belongs to mgr[i]. A null slot means nothing has been snapped for that
		// manager yet.
		deltas = new FFSDelta[mgr.length];
		for (JournalManager sm : mgr) {
			sm.setMaster(this);
		}
		// At least one manager is required. All flushes run on the first manager's queue.
		queue = mgr[0].getQueue();
	}

	@Override
	synchronized public void snap() {
		if (log.isDebugEnabled()) {
			log.debug("snap called");
		}
		boolean flush = false;
		for (int i = 0; i < mgr.length; i++) {
			if (mgr[i].available()) {
				dataAvailable = true;
				try {
					// Passing the existing delta back makes the manager merge into it, so repeated
					// snaps keep one accumulated delta per manager.
					deltas[i] = mgr[i].getDelta(deltas[i]);
					// A maxBufferSize of 0 disables size-triggered flushing; only the periodic
					// task flushes then.
					if (maxBufferSize != 0 && mgr[i].getPendingSize() >= maxBufferSize) {
						flush = true;
					}
				} catch (Exception ex) {
					log.error("Error while taking snapshot of " + mgr[i].getTargetFFS(), ex);
				}
			}
		}
		if (flush) {
			// notified keeps at most one run of this replicator queued. run clears it before
			// flushing, so a snap during a flush can queue another.
			if (notified.compareAndSet(false, true)) {
				if (log.isDebugEnabled()) {
					log.debug("snap: will flush soon");
				}
				queue.invokeLater(this);
			}
		}
	}

	public boolean flushSnapshot() {
		FFSDelta[] old;
		synchronized (this) {
			if (!dataAvailable) {
				return false;
			}
			// Deltas are swapped under the lock and written outside it, so snap can keep
			// collecting while I/O runs.
			old = deltas;
			deltas = new FFSDelta[mgr.length];
			dataAvailable = false;
		}
		// Here we are in asynchronous mode
		if (log.isDebugEnabled())
			log.debug("Flushing changes");
		for (int i = 0; i < mgr.length; i++) {
			if (old[i] != null) {
				try {
					// A failure is logged and that delta is not kept here.
					mgr[i].flush(old[i]);
				} catch (Exception e) {
					log.debug(e, e);
					log.error("Error while replicating changes in " + mgr[i].getDescription() + ": " + e);
				}
			}
		}
		return true;
	}

	/**
	 * Auto flush will occur if size of tasks exceeds this threshold.
	 * <p>
	 * This design guarantees that each FFS will be in sync as soon as this limit is reached.<br>
	 * Between them, updates might have a dealy of "sync period".
	 * 
	 * @param size
	 */
	public void setMaxBufferSize(int size) {
		this.maxBufferSize = size;
	}

	private final AtomicBoolean	notified	= new AtomicBoolean();

	/**
	 * Starts periodic backups every backupPeriod.
	 * 
	 * @param backupPeriod
	 */
	public void startPeriodicBackups(long backupPeriod) {
		this.backupPeriod = backupPeriod;
		if (task != null) {
			task.cancel();
		}
		task = AbstractFFSFactory.getTimer(ctx, backupPeriod).schedulePeriodic(
				new Runnable() {

					@Override
					public void run() {
						if (notified.compareAndSet(false, true)) {
							queue.invokeLater(AtomicFFSReplicator.this);
						}
					}
				}, backupPeriod);
	}

	public void stopPeriodicBackups() {
		if (task != null)
			task.cancel();
	}

	@Override
	public void run() {
		notified.set(false);
		flushSnapshot();
	}

	@Override
	public void close() {
		if (task != null)
			task.cancel();
		// Queues one last run so deltas snapped since the previous flush are written.
		queue.invokeLater(this);
	}
}
