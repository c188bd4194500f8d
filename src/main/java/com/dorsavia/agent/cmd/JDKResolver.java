/*
 * Walks a JDK directory tree to find the java launcher and make it executable. Directory filtering
 * keeps the search to the root, its direct children and any directory named bin. The first file
 * named java or java.exe is recorded and ends the walk, and getJavaCommand returns it, or null if
 * the walk finished without one. A file that cannot be visited also ends the walk.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.utils.ChmodUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class JDKResolver implements FileVisitor<Path> {
    private static final Log log = Logging.get(JDKResolver.class);

    private final Path jdkDir;
    private Path javaCommand;

    public JDKResolver(Path jdkDir) {
        this.jdkDir = jdkDir;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        // The root test comes first, so getParent is only called on deeper directories. For
        // example jdk/jre is entered as a child of the root and jdk/jre/bin by its name, while
        // jdk/lib/x is skipped.
        if (dir.equals(jdkDir) || dir.getParent().equals(jdkDir) || dir.toFile().getName().equals("bin")) {
            return FileVisitResult.CONTINUE;
        } else {
            return FileVisitResult.SKIP_SUBTREE;
        }
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        switch (file.toFile().getName()) {
            case "java":
            case "java.exe":
                javaCommand = file;
                ChmodUtil.ensureExecutable(file);
                break;
            default:
                // Ignore
        }
        // javaCommand is only ever set, never cleared, so the first match terminates the walk.
        if (javaCommand != null) {
            return FileVisitResult.TERMINATE;
        } else {
            return FileVisitResult.CONTINUE;
        }
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // The log names the JDK root rather than the file that failed.
        log.error(exc, "Error while visiting " + jdkDir);
        return FileVisitResult.TERMINATE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
        return FileVisitResult.CONTINUE;
    }

    public Path getJavaCommand() {
        return javaCommand;
    }
}
