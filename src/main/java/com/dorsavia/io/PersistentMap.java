/*
 * Keeps a key-to-value map backed by a flat file system, with one stored entry per key encoded by
 * a single Serializer. read, store, delete and list override hooks of AbstractPersistentMap, and
 * each maps onto one FFS operation. read decodes the bytes returned by ffs.cat, and store writes
 * through ffs.storeObject. The map is populated from storage during construction, and dispose
 * closes the file system.
 */
package com.dorsavia.io;

import com.dorsavia.net.CloseUtils;
import com.dorsavia.util.ffs.FFS;
import com.dorsavia.util.ffs.FlatFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PersistentMap<K, V> extends AbstractPersistentMap<K, V> {
    protected FFS ffs;
    private final Serializer<Object> ser;

    public PersistentMap(File file, Serializer<?> ser) throws IOException {
        this(file, ser, null);
    }

    /**
     * This constructor opens its own FlatFileSystem, so it passes closeOnError as true: if
     * populating fails, the file system it created is closed.
     */
    @SuppressWarnings("unchecked")
    public PersistentMap(File file, Serializer ser, String ignorePrefix) throws IOException {
        this((FFS)new FlatFileSystem(file), ser, ignorePrefix, new HashMap<K, V>(), true);
    }

    /**
     * deprecated Use the constructor that takes a FFS interface instead.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public PersistentMap(FlatFileSystem ffs, Serializer ser, String ignorePrefix) throws IOException {this((FFS)ffs, ser, ignorePrefix);}

    @SuppressWarnings("unchecked")
    public PersistentMap(FFS ffs, Serializer ser, String ignorePrefix) throws IOException {
        this(ffs, ser, ignorePrefix, new HashMap<K, V>());
    }

    /**
     * The caller supplies the FFS and keeps ownership of it, so it is not closed if populating
     * fails.
     */
    public PersistentMap(FFS ffs, Serializer ser, String ignorePrefix, Map<K, V> map) throws IOException {
        this(ffs, ser, ignorePrefix, map, false);
    }

    @SuppressWarnings("unchecked")
    private PersistentMap(FFS ffs, Serializer ser, String ignorePrefix, Map<K, V> map, boolean closeOnError) throws IOException {
        super(ignorePrefix, map);
        // Both fields are assigned before populate() runs, since the overridden hooks here
        // dereference them.
        if (ser == null || ffs == null) throw new NullPointerException();
        this.ffs = ffs;
        this.ser = ser;
        // populated stays false if populate() throws. The finally block then closes the FFS, but
        // only on failure and only when this instance opened it.
        boolean populated = false;
        try {
            populate();
            populated = true;
        } finally {
            if (!populated && closeOnError) CloseUtils.close(ffs);
        }
    }

    @SuppressWarnings("unchecked")
    protected V read(String key) throws IOException {
        return (V)ser.deserialize(new ByteArrayInputStream(ffs.cat(key)));
    }

    @Override
    protected void delete(String key) throws IOException {
        ffs.delete(key);
    }

    @Override
    protected String[] list() {
        return ffs.list();
    }

    @Override
    protected void store(String key, V value) throws IOException {
        ffs.storeObject(key, value, ser);
    }

    @Override
    public void clear() {
        // Memory is cleared before storage, so if ffs.clear() fails the in-memory entries are
        // already gone. The IOException is wrapped in a RuntimeException because clear() declares
        // no checked exceptions.
        map.clear();
        try {
            ffs.clear();
        } catch (IOException e) {
            throw new RuntimeException("I/O error while clearing map:"+e, e);
        }
    }

    public FFS getFFS() {
        return ffs;
    }

    /**
     * Closes the FFS through CloseUtils, including an FFS the caller passed in.
     */
    public void dispose() throws IOException {
        CloseUtils.close(ffs);
    }
}
