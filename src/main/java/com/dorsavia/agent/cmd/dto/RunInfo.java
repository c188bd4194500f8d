/*
 * Holds one process run as a JSON-mapped record: identity, status, timing, command line, and
 * FileInfo entries for its directories, output streams, files and thread dumps. Its helpers build
 * FileInfo values relative to rootDir, or with a run prefix for paths under runDir, and resolve
 * them back to files. rootDir and runDir must therefore be set before those helpers are used.
 */
package com.dorsavia.agent.cmd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.agent.EProcessStatus;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RunInfo {
    public int id;
    public int exitStatus;
    public String processId;
    public boolean running;
    public String hostId;
    public Date start;
    public Date stop;
    @JsonDeserialize(using = FileInfoDeserializer.class)
    public FileInfo runDir;
    private FileInfo logDir;
    @JsonDeserialize(using = FileInfoDeserializer.class)
    public FileInfo rootDir;
    @JsonDeserialize(contentUsing = FileInfoDeserializer.class)
    public List<FileInfo> initialFiles;
    @JsonDeserialize(contentUsing = FileInfoDeserializer.class)
    public List<FileInfo> updatedFiles = Collections.emptyList();
    public List<String> cmdline;
    public int pid;
    @JsonDeserialize(using = EProcessStatus.D.class)
    public EProcessStatus status;
    @JsonDeserialize(using = FileInfoDeserializer.class)
    public FileInfo stdout;
    @JsonDeserialize(using = FileInfoDeserializer.class)
    public FileInfo stderr;
    @JsonDeserialize(contentUsing = FileInfoDeserializer.class)
    public List<FileInfo> threadDumps = new ArrayList<>();

    public long getDuration() {
        // While stop is null the run counts as ongoing and is measured up to now; for example,
        // start at 1000 ms with the clock at 6000 ms gives 5000. start must not be null.
        return stop != null ? (stop.getTime() - start.getTime()) : (System.currentTimeMillis() - start.getTime());
    }

    public void setDuration(long duration) {
        // Intentionally empty: the duration is derived from start and stop
    }

    /**
     * rootDir must be an absolute FileInfo, because its toFile throws otherwise; the result holds
     * a path relative to rootDir.
     */
    public FileInfo relativize(File file) {
        return new FileInfo(file, rootDir.toFile());
    }

    public FileInfo relativize(Path path) {
        return new FileInfo(path.toFile(), rootDir.toFile());
    }

    public FileInfo relativizeNormalizingCustomRunDir(Path path) {
        File realFile = path.toFile();
        // Example: runDir /data/r1 and path /data/r1/logs/a.txt give run/logs/a.txt, which
        // FileInfo.toFile(RunInfo) maps back under runDir even when runDir lies outside rootDir.
        Path fakePath = Paths.get("run").resolve(runDir.toPath().relativize(path));
        return new FileInfo(fakePath.toString().replace(File.separator, "/"), false, realFile.isDirectory(),
                realFile.length(), realFile.lastModified(), realFile.exists());
    }

    public FileInfo absolute(File file) {
        return new FileInfo(file, null);
    }

    public File toFile(FileInfo info) {
        return info.toFile(this);
    }

    public Path toPath(FileInfo info) {
        return info.toFile(this).toPath();
    }

    @JsonDeserialize(using = FileInfoDeserializer.class)
    public FileInfo getLogDir() {
        // Without an explicitly set logDir, the default is rootDir/log, stored relative to
        // rootDir.
        return logDir != null ? logDir : relativize(new File(rootDir.toFile(), "log"));
    }

    protected void setLogDir(FileInfo logDir) {
        this.logDir = logDir;
    }
}
