/*
 * Layers several FileManagers so that the most recently added one is the writable top and the
 * earlier ones are read-only parents. Reads search the layers from last added to first, so a file
 * in a later layer hides one with the same path below it. Writes, deletes, renames, hasFile and
 * getRoot go only to the top layer. File descriptors mark a file as inherited when it is served by
 * any layer other than the top.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.repo.fs.FileDescImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

public class FileManagerHierarchy implements FileManager {

    /**
     * Insertion order is priority order: index 0 is the lowest layer.
     */
    private final List<FileManager> tree=new ArrayList<>();
    private FileManager last;

    public FileManagerHierarchy(FileManager parent, FileManager child) {
        addManager(parent);
        addManager(child);
    }

    /**
     * Each added manager becomes the new top layer and the only write target.
     */
    public void addManager(FileManager child) {
        tree.add(child);
        last=child;
    }

    @Override public Collection<FileDesc> listFiles(boolean includeInherited) {
        if(!includeInherited) return last.listFiles(false);
        HashMap<String, FileDesc> files=new HashMap<>();
        // Layers are visited bottom to top, so a later layer's entry replaces an earlier one with
        // the same path. The inherited flag is therefore decided by the layer that wins.
        tree.forEach(fm->fm.listFiles(false).forEach(f-> files.put(f.getPath(), new FileDescImpl(f.getPath(), fm!=last))));

        // Result is sorted by path for a stable order.
        return files.values().stream().sorted(Comparator.comparing(FileDesc::getPath)).collect(Collectors.toList());
    }

    @Override public Path getPath(String file) {
        return find(file).getPath(file);
    }

    private FileManager find(String path) {return find(path, true);}

    /**
     * Searches from the top layer down. In strict mode a path found in no layer raises
     * NoSuchElementException; otherwise DummyFileManager.INSTANCE is returned.
     */
    private FileManager find(String path, boolean strict) {
        for(int i=tree.size()-1;i>=0;i--) {
            FileManager fm=tree.get(i);
            if(fm.hasFile(path)) return fm;
        }
        if(strict) throw new NoSuchElementException(path);
        else return DummyFileManager.INSTANCE;
    }

    @Override public byte[] getFile(String path, boolean autoDecompress) {
        return find(path).getFile(path, autoDecompress);
    }


    @Override public String getSHA1(String path) {
        // The only lookup that uses non-strict mode, so a missing path does not throw here.
        return find(path, false).getSHA1(path);
    }

    @Override public void updateFile(String path, byte[] data, boolean autoCompress) {
        last.updateFile(path, data, autoCompress);
    }

    @Override public void deleteFile(String path) {last.deleteFile(path);}
    /**
     * Checks only the top layer, so a file present only in a parent layer reports false here even
     * though getFile can read it.
     */
    @Override public boolean hasFile(String path) {return last.hasFile(path);}
    @Override public void renameFile(String path, String name) throws Exception {last.renameFile(path, name);}
    @Override public InputStream open(String path) throws Exception {return find(path).open(path);}
    /**
     * Throws NoSuchElementException when no layer holds the path.
     */
    @Override public FileDesc getDesc(String path) {
        FileManager fm = find(path);
        return new FileDescImpl(path, fm!=last);
    }
    @Override public File getRoot() {
        return last.getRoot();
    }
}
