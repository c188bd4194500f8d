/*
 * Wraps an FFS so that each change runs first on the wrapped file system and is then recorded in a
 * JournalManager, all under this object's monitor. Store, clear, delete and commit also draw a
 * sequence number between those two steps. Destroy, close, beginTransaction and rollback skip the
 * sequence number and only forward. The manager gets the same arguments once the delegate call has
 * returned, so an IOException from the delegate keeps that change out of the journal. Sync is not
 * synchronized and forwards to the delegate and then the manager.
 */
package com.dorsavia.util.ffs.journal;

import com.dorsavia.util.Check;
import com.dorsavia.util.ffs.DelegatingFFS;
import com.dorsavia.util.ffs.FFS;
import com.dorsavia.util.ffs.FlatFileSystem;

import java.io.IOException;

/**
 * Synchronized FFS with Journals.
 */
public class JournaledFFS extends DelegatingFFS {

    private final JournalManager mgr;

    private final SeqNumProvider seqNumProvider;

    public JournaledFFS(FFS ffs) {
        // Defaults to a SmartManager with a null backup, whose flush returns without writing
        // anything until a target is set.
        this(ffs, new SmartManager(null));
    }

    public JournaledFFS(FFS ffs, JournalManager mgr) {
        // DUMMY returns 0 and ignores sets, so sequence numbering does nothing.
        this(ffs, mgr, SeqNumProvider.DUMMY);
    }

    public JournaledFFS(FFS ffs, JournalManager mgr, SeqNumProvider seqNumProvider) {
        super(ffs);
        this.mgr = Check.notNull(mgr);
        // Must be non-null: store, clear, delete and commit call it on every run.
        this.seqNumProvider = seqNumProvider;
    }

    @Override
    public synchronized void store(String key, byte[] buf) throws IOException {
        super.store(key, buf);
        seqNumProvider.genSequenceNumber();
        // The whole array is journaled as offset 0, length buf.length.
        mgr.store(key, buf, 0, buf.length);
    }

    @Override
    public synchronized void store(String key, byte[] buf, int off, int len) throws IOException {
        super.store(key, buf, off, len);
        seqNumProvider.genSequenceNumber();
        mgr.store(key, buf, off, len);
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
        seqNumProvider.genSequenceNumber();
        mgr.clear();
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        super.delete(path);
        seqNumProvider.genSequenceNumber();
        mgr.delete(path);
    }

    @Override
    public synchronized void destroy() throws IOException {
        super.destroy();
        mgr.destroy();
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
        mgr.close();
    }

    @Override
    public synchronized void beginTransaction() throws IOException {
        super.beginTransaction();
        mgr.beginTransaction();
    }

    @Override
    public synchronized void commit() throws IOException {
        super.commit();
        seqNumProvider.genSequenceNumber();
        mgr.commit();
    }

    @Override
    public synchronized void rollback() throws IOException {
        super.rollback();
        mgr.rollback();
    }

    @Override
    public synchronized void snap() {
        // Only the manager takes the snapshot; the wrapped FFS is not called.
        mgr.snap();
    }

    public JournalManager getJournal() {
        return mgr;
    }

    @Deprecated
    public FlatFileSystem getRealFFS() {
        // Throws ClassCastException unless the wrapped FFS is a FlatFileSystem.
        return (FlatFileSystem) ffs;
    }

    public JournalManager getManager() {
        return mgr;
    }

    @Override
    public void sync() throws IOException {
        super.sync();
        mgr.sync();
    }

    @Override
    public void sync(boolean syncFileSystem) throws IOException {
        super.sync(syncFileSystem);
        mgr.sync(syncFileSystem);
    }

}
