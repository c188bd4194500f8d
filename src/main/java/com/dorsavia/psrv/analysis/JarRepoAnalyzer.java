/*
 * Finds jar and zip files under a jars directory that no dependency uses. The constructor walks
 * the tree once and records each .jar or .zip file, skipping four top-level folders. markUsed then
 * removes the entry for each given dependency path. Whatever is left is what getUnreferencedJars
 * and getEstimatedSize report. Both are only meaningful after every markUsed call has been made.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JarRepoAnalyzer implements FileVisitor<Path> {

    private static final Log log = Logging.get(JarRepoAnalyzer.class);
    /**
     * Keyed by the path relative to jarsDir, in the string form relativize gives, and valued by
     * the visited path; entries disappear as they are marked used.
     */
    private final Map<String, Path> content = new HashMap<>();
    private final Path jarsDir;

    public JarRepoAnalyzer(Path path) throws IOException {
        this.jarsDir = path;

        // The walk runs inside the constructor, so the map is complete before any markUsed call;
        // an IOException from the walk aborts construction.
        Files.walkFileTree(jarsDir, this);
    }

    public void markUsed(Set<Dependency> deps) {
        for (Dependency dep : deps) {
            // The dependency path is resolved against jarsDir and then relativized back, so the
            // key has the same form visitFile stored.
            Path path = jarsDir.resolve(dep.getPath());

            if (markUsed(path)) {
                log.debug("remove " + path);
            } else {
                log.warn("not found " + path);
            }
        }
    }

    private boolean markUsed(Path jar) {
        String path = jarsDir.relativize(jar).toString();
        // A second dependency with the same path finds nothing left to remove and is logged as not
        // found.
        return content.remove(path) != null;
    }

    public List<Path> getUnreferencedJars() {
        ArrayList<Path> paths = new ArrayList<>(content.values());
        Collections.sort(paths);

        return paths;
    }

    public long getEstimatedSize() {
        // Unreadable files count as 0 bytes, so the sum can understate the real size.
        return content.values().stream().mapToLong(this::fileSize).sum();
    }

    private long fileSize(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Only direct children of jarsDir are checked, e.g. jarsDir/boot is skipped but
        // jarsDir/lib/boot is walked.
        if (Files.isSameFile(dir.getParent(), jarsDir)) {
            String name = dir.getFileName().toString();
            switch (name) {
                case "ext":
                case "boot":
                case "gradle":
                case "ivy-resolved":
                    return FileVisitResult.SKIP_SUBTREE;
            }
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path archFile, BasicFileAttributes attrs) {
        if (fileIncluded(archFile)) {

            String path = jarsDir.relativize(archFile).toString();
            content.put(path, archFile);
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // A file that cannot be visited is ignored, so one failure does not end the walk.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
        return FileVisitResult.CONTINUE;
    }

    private boolean fileIncluded(Path p) {
        String name = p.getFileName().toString();

        // The suffix test is case-sensitive, so a file named A.JAR is not collected.
        return name.endsWith(".jar") || name.endsWith(".zip");
    }
}
