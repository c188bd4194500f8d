/*
 * Journal manager that keeps writes in the CachingJournalManager journals and, when a journal is
 * flushed, replays it onto a backup FFS. A replay first clears the backup if the journal recorded
 * a clear. It then deletes keys mapped to null or DELETE and stores every other value, holding the
 * backup's monitor so other code locking the backup never sees a half-applied delta. list merges
 * the backup's keys with the pending previous and current journals so callers see changes not yet
 * flushed. Reconnection is never attempted, and close and destroy are passed on to the backup.
 */
package com.dorsavia.util.ffs.journal;

import com.dorsavia.Debug;
import com.dorsavia.Warning;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.CloseUtils;
import com.dorsavia.util.Check;
import com.dorsavia.util.Empty;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.ffs.FFS;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Journal manager for FFS backups.
 * <p>
 * This managers stores writes in a caching {@link Journal} and replays them in the
 * target {@link FFS} when the journal is flushed.
 * 
 * <p>This {@link JournalManager} Doesn't try to reconnect the target database on errors.
 * 
 * 
 */
public class SmartManager extends CachingJournalManager implements JournalManager {

    private static final Log log = Logging.get(SmartManager.class);

    private FFS backup;

    @Deprecated
    public SmartManager(FFS backup) {
        this(AppContextUtils.getCurrentContext(true), backup);
    }

    /**
     * Create an instance.
     * @param ctx {@link AppContext} used to get the event queue.
     * @param backup the target FFS to replay the writes onto. If the {@code backup} is 
     * an {@link AsyncFFS} a {@link Warning} is logged.
     */
   public SmartManager(AppContext ctx, FFS backup) {
       // The event queue comes from AsyncFFS.getOrCreateQueue for this context under the name
       // "FFS-IO".
       this(backup, AsyncFFS.getOrCreateQueue(ctx, "FFS-IO"));
   }

    public SmartManager(FFS backup, IEventQueue queue) {
        super(queue);
        if ( backup instanceof AsyncFFS ) {
            // The new Warning() is logged only to carry a stack trace showing who made the call.
            log.warn("Using an AsyncFFS as target: " + backup, new Warning());
        }
        this.backup = backup;
    }

    @Override
    public String getDescription() {
        return "SmartManager-" + backup.getFile();
    }

    @Override
    public FFS getTargetFFS() {
        return backup;
    }

    /* (non-Javadoc)
     * @see com.dorsavia.util.ffs.journal.CachingJournalManager#doSyncFS()
     */
    @Override
    protected void doSyncFS() throws IOException {
        log.info("syncing " + backup);
        // Passing true asks the backup to sync its underlying file system too.
        backup.sync(true);
    }

    @Override
    public synchronized void destroy() throws IOException {
        super.destroy();
        // Skips a null or already destroyed backup, so destroying twice never reaches the backup a
        // second time.
        if ( backup != null && !backup.isDestroyed() ) {
            backup.destroy();
        }
    }

    @Override
    protected void doClose() {
        CloseUtils.close(backup);
    }

    @Override
    protected void doDestroy() {
        try {
            if ( backup != null && !backup.isDestroyed() ) {
                backup.destroy();
            }
        } catch (Exception e) {
            // Errors are only logged at debug level, so doDestroy never throws.
            Debug.debug("Error while destroying " + backup + ": " + e, e);
        }
    }

    @Override
    protected boolean tryReconnect() {
        // Returning false tells the base class not to retry against the target after an error.
        return false;
    }



    @Override
    protected void flushDelta(Journal journal) throws IOException {
        flush(journal, backup);
    }

    protected void flush(Journal delta, FFS backup) throws IOException {
        // With no target, or a destroyed one, nothing is replayed.
        if ( backup == null || backup.isDestroyed() ) {
            return;
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Replaying %s into %s%s", delta, backup, Arrays.toString(backup.list()));
        }
        synchronized (backup) {
            try {
                // The clear must come before the entries, or it would wipe the values this same
                // delta stores.
                if ( delta.isClear() ) {
                    backup.clear();
                }
                for (Map.Entry<String, byte[]> e : delta.entrySet()) {
                    // DELETE is compared by identity, so only that exact marker array counts as a
                    // deletion; the contains check keeps delete away from keys the backup lacks.
                    if ( e.getValue() == null || e.getValue() == DELETE) {
                        if ( backup.contains(e.getKey()) ) {
                            backup.delete(e.getKey());
                        }
                    } else {
                        backup.store(e.getKey(), e.getValue());
                    }
                }
            } catch (IOException ex) {
                log.error("Could not replicate data into " + backup, ex);
                // Rethrown after logging so the flush caller learns that the replay failed.
                throw ex;
            }
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Now %s", Arrays.toString(backup.list()));
        }
    }

    @Override
    public void setTarget(FFS ffs) {
        if ( ffs instanceof AsyncFFS ) {
            log.warn("Using an AsyncFFS as target: " + ffs, new Warning()); 
        }
        this.backup = Check.unsetOrSame("target", ffs, backup);
    }

    public synchronized String[] list() {
        String[] res = backup.list();
        if (log.isDebugEnabled()) {
            log.debug("Got %s - %s - %s", Arrays.toString(res), journal, previousJournal);
        }
        // The HashSet drops duplicate names; previousJournal is applied before journal so the
        // newer journal's changes to a key are applied last.
        HashSet<String> keySet = new HashSet<String>(Arrays.asList(res));
        if ( previousJournal != null ) {
            previousJournal.updateKeySet(keySet);
        }
        if ( journal != null ) {
            journal.updateKeySet(keySet);
        }
        return keySet.toArray(Empty.STRING_ARRAY);
    }




}
