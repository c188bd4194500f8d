/*
 * Compares the files of two file managers by SHA-1. It records changed or new paths with their
 * location in the after manager and, unless told to skip them, paths that exist only before.
 * checkFiles picks the mode from the module instance type.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.ModuleInstance;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FilesDelta {
    private final LinkedHashMap<String, Path> updatedFiles = new LinkedHashMap<>();
    private final List<String> deletedFiles = new ArrayList<>();

    private FilesDelta() {}

    public FilesDelta(FileManager before, FileManager after, boolean ignoreDeleted) {
        // Only paths listed by after are checked here; Objects.equals also treats two null hashes
        // as equal, so such a path is not recorded.
        after.listPaths(false).forEach(path -> {
            if (!Objects.equals(before.getSHA1(path),
                    after.getSHA1(path))) {
                updatedFiles.put(path, after.getPath(path));
            }
        });
        // Deletions are skipped for template instances (see checkFiles), leaving the list empty.
        if (!ignoreDeleted) {
            before.listPaths(false).forEach(path -> {
                if (!after.hasFile(path)) {
                    deletedFiles.add(path);
                }
            });
        }
    }

    public static FilesDelta checkFiles(ModuleInstance before, ModuleInstance after) {
        // A brand-new instance yields an empty delta, so isChanged returns false for it.
        if (before == null) {
            // new instance
            return new FilesDelta();
        }
        boolean ignoreDeleted = before.getType().isTemplate();

        return new FilesDelta(before.getFileManager(), after.getFileManager(), ignoreDeleted);
    }

    public Map<String, Path> getUpdatedFiles() {
        return updatedFiles;
    }

    public List<String> getDeletedFiles() {
        return deletedFiles;
    }
    
    public boolean isChanged() {
        return !updatedFiles.isEmpty() || !deletedFiles.isEmpty();
    }
}
