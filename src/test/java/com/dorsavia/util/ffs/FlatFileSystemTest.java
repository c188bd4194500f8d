/*
 * Exercises FlatFileSystem directly, through PersistenceManager backups and through AsyncFFS on an
 * event queue, checking each result by reopening the file. Step order matters: a store is closed
 * before any read-only reopen, corruption is written only after close, and async checks wait on
 * queue.sync() before reading. read() reads a key without throwing, and hold() blocks the queue
 * thread so that queued work can be ordered against transaction calls.
 */
package com.dorsavia.util.ffs;

import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.util.ffs.journal.AsyncFFS;
import com.dorsavia.util.persist.PersistenceManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

/** The flat file store: entries, transactions, CRC checks, and replication through PersistenceManager. */
public class FlatFileSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sorts in place and returns the same array, so list() results compare regardless of order.
     */
    private static String[] sorted(String[] a) {
        Arrays.sort(a);
        return a;
    }

    @Test
    public void storeTransactionsAndCrc() throws Exception {
        File f = new File(tmp.getRoot(), "sub/store.ffs");
        FlatFileSystem ffs = new FlatFileSystem(f);
        try {
            ffs.store("a", "alpha".getBytes());
            ffs.storeUTF8("b", "b\u00e9ta");
            ffs.store("c", "xxgammaxx".getBytes(), 2, 5);
            ffs.store("a", "a much longer alpha value".getBytes());
            ffs.delete("c");
            assertArrayEquals(new String[]{"a", "b"}, sorted(ffs.list()));
            assertEquals("b\u00e9ta", new String(ffs.cat("b"), StandardCharsets.UTF_8));
            // The second store of a replaced its value, now 25 bytes.
            assertEquals(25, ffs.getSize("a"));
            try {
                ffs.cat("c");
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("Path c not found."));
            }

            // Rollback undoes both the store of t1 and the delete of a, although getString saw t1
            // inside the transaction.
            ffs.beginTransaction();
            ffs.store("t1", "in tx".getBytes());
            ffs.delete("a");
            assertEquals("in tx", ffs.getString("t1"));
            ffs.rollback();
            assertFalse(ffs.contains("t1"));
            assertEquals("a much longer alpha value", ffs.getString("a"));
            ffs.beginTransaction();
            ffs.store("t2", "kept".getBytes());
            ffs.delete("b");
            ffs.commit();
            try {
                // The open store holds a lock on the file, so a second writer fails.
                new FlatFileSystem(f);
                fail("second writer");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("lock"));
            }
        } finally {
            ffs.close();
        }
        // true opens read-only, and the reopened store shows the committed t2 and the removal of
        // b.
        ffs = new FlatFileSystem(f, true);
        try {
            assertArrayEquals(new String[]{"a", "t2"}, sorted(ffs.list()));
            assertEquals("kept", ffs.getString("t2"));
            assertTrue(ffs.isReadOnly());
        } finally {
            ffs.close();
        }

        byte[] raw = Files.readAllBytes(f.toPath());
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset into the file;
        // turning k into K there must fail the CRC check on the next writable open.
        int at = new String(raw, StandardCharsets.ISO_8859_1).indexOf("kept");
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.seek(at);
            r.write('K');
        }
        try {
            ffs = new FlatFileSystem(f);
            ffs.close();
            fail("corruption not seen");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CRC Error"));
        }
    }

    @Test
    public void replicationThroughPersistenceManager() throws Exception {
        Properties p = new Properties();
        p.setProperty("saveDir", tmp.newFolder("main").getPath());
        p.setProperty("backupSaveDir", tmp.newFolder("backup").getPath());
        // Copies go to backupSaveDir every 100 ms; backup(path) gives the copy at the same
        // relative path there.
        p.setProperty("backupPeriod", "100ms");
        PersistenceManager pm = new PersistenceManager(p);
        try {
            assertTrue(pm.isBackupEnabled());
            FFS ffs = pm.createFFS("data/x.ffs");
            ffs.store("k", "v1".getBytes());
            ffs.store("k2", "v2".getBytes());
            ffs.delete("k2");
            FFS[] group = pm.createFFS(new String[]{"g1.ffs", "g2.ffs"}, true);
            group[0].store("g", "1".getBytes());
            group[1].store("g", "2".getBytes());
            group[1].snap();
            File backup = pm.backup("data/x.ffs");
            assertEquals(new File(tmp.getRoot(), "backup/data/x.ffs").getAbsoluteFile(), backup.getAbsoluteFile());
            long end = System.currentTimeMillis() + 5000;
            // Copies are made on a timer, so this polls every 50 ms for up to 5 s; read() returns
            // "" for a missing or unreadable copy, which just keeps the loop going.
            while (!(read(backup, "k").equals("v1") && read(pm.backup("g2.ffs"), "g").equals("2"))
                    && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertEquals("v1", read(backup, "k"));
            assertEquals("2", read(pm.backup("g2.ffs"), "g"));
            // The deleted k2 must not reach the backup.
            assertEquals("", read(backup, "k2"));
        } finally {
            pm.dispose();
        }
    }

    /**
     * Returns the value for key, or "" if the file is missing, lacks the key or cannot be opened
     * read-only.
     */
    private static String read(File f, String key) {
        if (!f.exists())
            return "";
        try {
            FlatFileSystem ffs = new FlatFileSystem(f, true);
            try {
                return ffs.contains(key) ? ffs.getString(key) : "";
            } finally {
                ffs.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void freeAreaBeforeLargeEntryReopens() throws Exception {
        File f = new File(tmp.getRoot(), "leftover.ffs");
        FlatFileSystem ffs = new FlatFileSystem(f);
        try {
            // Both sizes in the comment below are the value length plus 15: 49 gives 64 and 37
            // gives 52.
            ffs.store("a", new byte[49]);
            ffs.store("b", new byte[70000]);
            ffs.delete("a");
            // Takes 52 of the 64 bytes that "a" freed, which leaves a 12-byte free area before "b".
            ffs.store("c", new byte[37]);
        } finally {
            ffs.close();
        }
        // Reopening must step over the 12-byte free area and still find b whole.
        ffs = new FlatFileSystem(f);
        try {
            assertArrayEquals(new String[]{"b", "c"}, sorted(ffs.list()));
            assertEquals(70000, ffs.getSize("b"));
        } finally {
            ffs.close();
        }
    }

    @Test
    public void storeUTF8OfThreeByteCharacters() throws Exception {
        // 2000 euro signs at 3 bytes each in UTF-8, so 6000 bytes from 2000 chars.
        String value = new String(new char[2000]).replace('\0', '\u20ac');
        FlatFileSystem ffs = new FlatFileSystem(new File(tmp.getRoot(), "utf8.ffs"));
        try {
            ffs.storeUTF8("euro", value);
            assertEquals(value, ffs.getString("euro"));
        } finally {
            ffs.close();
        }
    }

    @Test
    public void asyncTransactionWritesOnlyCommittedData() throws Exception {
        File f = new File(tmp.getRoot(), "async.ffs");
        IEventQueue queue = new EventQueueBuilder().name("ffs-test").get();
        try {
            AsyncFFS ffs = new AsyncFFS(f, queue);
            // The queue is held, so the flush that store and beginTransaction ask for runs inside the transaction.
            CountDownLatch hold = hold(queue);
            ffs.store("a", "1".getBytes());
            ffs.beginTransaction();
            ffs.store("t1", "x".getBytes());
            hold.countDown();
            // sync waits until the queue has run every task, so the file holds a but not the
            // uncommitted t1.
            queue.sync();
            assertEquals("1", read(f, "a"));
            assertEquals("", read(f, "t1"));
            ffs.rollback();
            queue.sync();
            // Here the rollback comes before that flush.
            hold = hold(queue);
            ffs.store("b", "2".getBytes());
            ffs.beginTransaction();
            ffs.store("t2", "x".getBytes());
            // Rollback before the queue is released: t2 must never reach the file, while b, stored
            // before begin, does.
            ffs.rollback();
            hold.countDown();
            ffs.close();
        } finally {
            queue.dispose();
        }
        FlatFileSystem ffs = new FlatFileSystem(f, true);
        try {
            assertArrayEquals(new String[]{"a", "b"}, sorted(ffs.list()));
        } finally {
            ffs.close();
        }
    }

    /**
     * Queues a task that blocks the queue thread until the latch is counted down, so work queued
     * afterwards waits; an interrupt ends the wait and is re-flagged.
     */
    private static CountDownLatch hold(IEventQueue queue) {
        CountDownLatch latch = new CountDownLatch(1);
        queue.invokeLater(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }
}
