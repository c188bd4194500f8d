package com.dorsavia.psrv.cli.files;

import com.dorsavia.io.Files;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.util.zip.SandBoxedFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Every helper passes its path through safeAccess before touching the file system. When a sandbox
 * is set, it therefore applies to all of them.
 */
public final class CLISandBoxedFiles {

    private CLISandBoxedFiles() {
        // Make this class static. Under no circumstances instantiate it.
    }

    /**
     * If the PSRV client is running in the context of a sand boxed workspace, this method will check that the
     * provided file is located in this workspace.
     *
     * @param file a file
     * @return if the client is running in the context of a sand boxed workspace: the
     * file resolved against the workspace, if it is located in the workspace, otherwise
     * a runtime exception is thrown;
     * if the client is not running in the context of a workspace, return the
     * provided file.
     * @throws RuntimeException if the client is running on the server without a sand boxed workspace,
     *                          or in the context of a workspace and the file is not located in this workspace
     */
    public static String safeAccess(Command cmd, String file) {
        // A null path is reported as a usage error of the command, before any client state is
        // read.
        if (file == null) {
            throw new InvalidUsageException(cmd, "No file provided.");
        }
        PsrvClient psrvClient = PsrvClient.get(cmd);
        File sandBoxedWorkspace = psrvClient.getSandBoxedWorkspace();
        // On the server a sandbox is mandatory. Only a client running outside the server may use
        // raw paths.
        if (psrvClient.isRunningOnServer() && sandBoxedWorkspace == null) {
            throw new RuntimeException("Cannot perform file accesses on server if no sand boxed workspace is defined!");
        }
        // Without a sandbox, the path is returned unchanged. A relative path then resolves against
        // the process working directory.
        if (sandBoxedWorkspace == null) {
            return file;
        }
        // The result is the path resolved against the sandbox root, not the caller's original
        // string.
        return SandBoxedFiles.safeAccess(sandBoxedWorkspace.toPath(), file).toString();
    }

    /**
     * Convenience wrapper for {@link com.dorsavia.io.Files#open(String)}.
     *
     * @param path See {@link com.dorsavia.io.Files#open(String)}
     * @return See {@link com.dorsavia.io.Files#open(String)}
     * @throws FileNotFoundException See {@link com.dorsavia.io.Files#open(String)}
     */
    public static InputStream open(Command cmd, String path) throws FileNotFoundException {
        return Files.open(safeAccess(cmd, path));
    }

    /**
     * Convenience wrapper for {@link java.io.File#File(String)}
     *
     * @param pathname see {@link java.io.File#File(String)}
     * @return see {@link java.io.File#File(String)}
     */
    public static File file(Command cmd, String pathname) {
        return new File(safeAccess(cmd, pathname));
    }

    /**
     * Convenience wrapper for {@link java.io.File#File(String, String)}
     *
     * @param parent see {@link java.io.File#File(String, String)}
     * @param child see {@link java.io.File#File(String, String)}
     * @return see {@link java.io.File#File(String, String)}
     */
    public static File file(Command cmd, String parent, String child) {
        // Parent and child are joined before the check, so the combined path is validated. E.g.
        // parent "a" and child "../b" are checked as "a/../b".
        return new File(safeAccess(cmd, Paths.get(parent, child).toString()));
    }

    /**
     * Convenience wrapper for {@link java.io.File#File(File, String)}
     *
     * @param parent see {@link java.io.File#File(File, String)}
     * @param child see {@link java.io.File#File(File, String)}
     * @return see {@link java.io.File#File(File, String)}
     */
    public static File file(Command cmd, File parent, String child) {
        // parent.getPath() is used as given, so a relative parent stays relative. The joined path
        // is then checked as a whole.
        return new File(safeAccess(cmd, Paths.get(parent.getPath(), child).toString()));
    }

    /**
     * Convenience wrapper for {@link java.nio.file.Paths#get(String, String...)}
     *
     * @param pathname see {@link java.nio.file.Paths#get(String, String...)}
     * @return see {@link java.nio.file.Paths#get(String, String...)}
     */
    public static Path path(Command cmd, String pathname) {
        return Paths.get(safeAccess(cmd, pathname));
    }

    /**
     * Convenience wrapper for {@link java.nio.file.Paths#get(String, String...)}
     *
     * @param first see {@link java.nio.file.Paths#get(String, String...)}
     * @param more see {@link java.nio.file.Paths#get(String, String...)}
     * @return see {@link java.nio.file.Paths#get(String, String...)}
     */
    public static Path path(Command cmd, String first, String... more) {
        // All segments are joined first, so the whole path is checked at once rather than segment
        // by segment.
        return Paths.get(safeAccess(cmd, Paths.get(first, more).toString()));
    }

    /**
     * Convenience wrapper for {@link com.dorsavia.io.Files#load(String)}.
     *
     * @param pathname See {@link com.dorsavia.io.Files#load(String)}
     * @return See {@link com.dorsavia.io.Files#load(String)}
     * @throws IOException See {@link com.dorsavia.io.Files#load(String)}
     */
    public static byte[] load(Command cmd, String pathname) throws IOException {
        return Files.load(safeAccess(cmd, pathname));
    }
}
