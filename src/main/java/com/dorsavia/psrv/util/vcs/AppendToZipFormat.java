/*
 * Plugs into JGit's archive command as a format that writes nothing to the given stream and
 * instead hands each file entry to a FileConsumer. The consumer pulls the blob contents into its
 * own zip. Directories pass no entry to the consumer, regular, executable and symlink files are
 * added by path, and any other mode is rejected.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.agent.br.FileConsumer;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jgit.api.ArchiveCommand;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;

public class AppendToZipFormat implements ArchiveCommand.Format<ArchiveOutput> {

    private final FileConsumer zipper;

    public AppendToZipFormat(FileConsumer zipper) {
        this.zipper = zipper;
    }

    @Override
    public ArchiveOutput createArchiveOutputStream(OutputStream stream) {
        return new ArchiveOutput(stream, zipper);
    }

    @Override
    public ArchiveOutput createArchiveOutputStream(OutputStream stream, Map<String, Object> options) {
        // Format options are ignored.
        return createArchiveOutputStream(stream);
    }

    @Override
    public void putEntry(ArchiveOutput out, ObjectId tree, String path, FileMode mode, ObjectLoader loader)
            throws IOException {
        if (path.endsWith("/") && !mode.equals(FileMode.TREE)) {
            throw new IllegalArgumentException(MessageFormat.format("Path {0} does not match mode {1}", path, mode));
        }
        if (!path.endsWith("/") && mode.equals(FileMode.TREE)) {
            path = path + "/";
        }

        // A directory passes no entry to the zipper; only files reach it.
        if (mode == FileMode.TREE) {
            return;
        }

        if (mode == FileMode.REGULAR_FILE ||
                mode == FileMode.EXECUTABLE_FILE || mode == FileMode.SYMLINK) {
            // The zipper is given the path and loader::copyTo, which writes the blob when called.
            // For a symlink the blob holds the link target, so that target text becomes the
            // entry's content.
            out.zipper.addToStream(path, loader::copyTo);
        } else {
            // Other modes, such as gitlink entries for submodules, abort the archive with an
            // exception.
            throw new IllegalArgumentException(MessageFormat.format("Unsupported mode {0}", mode));
        }

    }

    @Override
    public Iterable<String> suffixes() {
        return Collections.singletonList("zip");
    }
}
