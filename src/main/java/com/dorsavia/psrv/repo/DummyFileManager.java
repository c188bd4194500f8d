/*
 * No-op FileManager that acts as an empty store. Listings are empty, hasFile is false and getFile
 * gives a zero-length array. getPath, getSHA1, open, getDesc and getRoot give null, and updates,
 * deletes and renames do nothing.
 */
package com.dorsavia.psrv.repo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

public class DummyFileManager implements FileManager {
    /**
     * The class holds no state, so this one shared object serves every caller.
     */
    public static final FileManager INSTANCE = new DummyFileManager();

    @Override
    public Collection<String> listPaths(boolean recursive) {
        return Collections.emptyList();
    }

    @Override
    public Collection<FileDesc> listFiles(boolean includeSubFolders) {
        return Collections.emptyList();
    }

    @Override
    public Path getPath(String relPath) {
        // Callers get null here and from the other lookups, as no path exists.
        return null;
    }

    @Override
    public byte[] getFile(String relPath, boolean allowEmpty) {
        // Returns an empty array whatever allowEmpty says, so readers see an empty file rather
        // than null.
        return new byte[0];
    }

    @Override
    public String getSHA1(String relPath) {
        return null;
    }

    @Override
    public void updateFile(String relPath, byte[] data, boolean createPath) {
    }

    @Override
    public void deleteFile(String relPath) {

    }

    @Override
    public boolean hasFile(String relPath) {
        return false;
    }

    @Override
    public void renameFile(String relPath, String newRelPath) throws Exception {
    }

    @Override
    public InputStream open(String relPath) throws Exception {
        return null;
    }

    @Override
    public FileDesc getDesc(String relPath) {
        return null;
    }

    @Override
    public File getRoot() {
        return null;
    }
}
