/*
 * Writes entries as plain files under a base directory. Each path is resolved against dir and
 * passed through mkp, which prepares the enclosing directory, before text is stored as UTF-8 bytes
 * or a source file is copied over it.
 */
package com.dorsavia.fmk2.util.file;

import com.dorsavia.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * File adder to a plain directory (i.e. no zip).
 */
public class FSFileAdder implements FileAdder {

    private final File dir;

    public FSFileAdder(File dir) {
        this.dir = dir;
    }

    @Override
    public void addText(String path, String text) throws IOException {
        // Path.resolve returns path unchanged when it is absolute and keeps any ".." segments, so
        // the target is not confined to dir.
        Files.store(mkp(dir.toPath().resolve(path).toFile()), text.getBytes("UTF-8"));
    }

    @Override
    public void addFile(String path, Path filePath) throws IOException {
        Files.copy(filePath.toFile(), mkp(dir.toPath().resolve(path).toFile()));
    }

    private File mkp(File file) {
        Files.createEnclosingDir(file);
        return file;
    }
}
