/*
 * Describes a file as seen by a run: a path that is either absolute or relative to a run's root
 * directory, plus a snapshot of its type, size, modification time and existence. Instances are
 * immutable, so refresh builds a new one from the current file system state. toFile(RunInfo) turns
 * a relative path back into a File, mapping a leading run segment to the run directory and
 * anything else to the root directory.
 */
package com.dorsavia.agent.cmd.dto;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileInfo {
    public final boolean absolute;
    public final String path;
    public final boolean isDir;
    public final long size;
    public final long timestamp;
    public final boolean exists;

    /**
     * With a null base the path is stored as absolute; otherwise it is relativized against base,
     * and Path.relativize throws if only one of the two paths is absolute. Separators are
     * normalised to / in both cases.
     */
    FileInfo(File file, File base) {
        if (base == null) {
            absolute = true;
            path = file.getAbsolutePath().replace(File.separator, "/");
        } else {
            absolute = false;
            path = base.toPath().relativize(file.toPath()).toString().replace(File.separator, "/");
        }
        // File.length and lastModified return 0 for a missing file, so exists is what tells that
        // case apart from an empty file.
        isDir = file.isDirectory();
        size = file.length();
        timestamp = file.lastModified();
        exists = file.exists();
    }

    FileInfo(String path, boolean absolute, boolean isDir, long size, long timestamp, boolean exists) {
        this.path = path;
        this.absolute = absolute;
        this.isDir = isDir;
        this.size = size;
        this.timestamp = timestamp;
        this.exists = exists;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfo)) return false;

        final FileInfo fileInfo = (FileInfo) o;

        if (exists != fileInfo.exists) return false;
        if (isDir != fileInfo.isDir) return false;
        if (absolute != fileInfo.absolute) return false;
        if (size != fileInfo.size) return false;
        if (timestamp != fileInfo.timestamp) return false;
        return path.equals(fileInfo.path);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + (isDir ? 1 : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (exists ? 1 : 0);
        return result;
    }

    public String getPath() {
        return path;
    }

    public FileInfo refresh(RunInfo runInfo) {
        File realFile = toFile(runInfo);
        return new FileInfo(path, absolute, realFile.isDirectory(),
                realFile.length(), realFile.lastModified(), realFile.exists());
    }

    public File toFile(RunInfo runInfo) {
        if (absolute) {
            return new File(path);
        }
        Path path1 = Paths.get(this.path);
        // Example: run/logs/out.txt becomes runDir/logs/out.txt, and a bare run becomes runDir
        // itself. Any other relative path resolves against rootDir.
        if (path1.getName(0).toString().equals("run")) {
            // Paths starting with "run" are resolved against the run's own directory
            if (path1.getNameCount() == 1) {
                path1 = runInfo.runDir.toPath();
            } else {
                path1 = runInfo.runDir.toPath().resolve(path1.subpath(1, path1.getNameCount()));
            }
            return path1.toFile();
        }
        return new File(new File(runInfo.rootDir.path), this.path);
    }

    public Path toPath() {
        return toFile().toPath();
    }

    /**
     * Only absolute infos can be resolved without a RunInfo; a relative one throws
     * IllegalStateException, and toPath and resolveFile inherit that rule.
     */
    public File toFile() {
        if (absolute) {
            return new File(path);
        }
        throw new IllegalStateException("Path not absolute: " + this);
    }

    File resolveFile(String path) {
        return new File(toFile(), path);
    }

    public boolean exists() {
        return exists;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "absolute=" + absolute +
                ", path='" + path + '\'' +
                ", isDir=" + isDir +
                ", size=" + size +
                ", timestamp=" + timestamp +
                ", exists=" + exists +
                '}';
    }
}
