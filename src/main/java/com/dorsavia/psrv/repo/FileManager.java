/*
 * Abstraction over a store of files addressed by relative path, with optional compression on write
 * and decompression on read.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

public interface FileManager {
    default Collection<String> listPaths(boolean includeInherited) {return listFiles(includeInherited).stream().map(FileDesc::getPath).collect(Collectors.toList());}
    Collection<FileDesc> listFiles(boolean includeInherited);

    default String getFileAsString(String path) {
        // Reads with decompression on and decodes the bytes with the platform default charset.
        return new String(getFile(path, true));
    }
    @JsonIgnore Path getPath(String path);
    byte[] getFile(String path, boolean autoDecompress);
    String getSHA1(String path);
    void updateFile(String path, byte[] data, boolean autoCompress);
    void deleteFile(String path);
    boolean hasFile(String path);
    void renameFile(String path, String name) throws Exception;
    /**
     * Copies only the source's own, non-inherited files, as raw bytes with no decompress or
     * recompress, overwriting same-named files here. It returns true if at least one file was
     * copied.
     */
    default boolean importFrom(HasFileManager hasFiles) {
        boolean changed = false;
        for(String path : hasFiles.getFileManager().listPaths(false)) {
            updateFile(path, hasFiles.getFileManager().getFile(path, false), false);
            changed = true;
        }
        return changed;
    }
    InputStream open(String path) throws Exception;
    FileDesc getDesc(String path);

    File getRoot();

}
