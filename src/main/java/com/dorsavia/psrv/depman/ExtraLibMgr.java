/*
 * Tracks the library files in one directory and records, in a manifest.properties beside them,
 * each file's SHA-1 and last-modified time by file name. A checksum is recomputed only when a
 * file's timestamp differs from the recorded one. The constructor creates the directory and loads
 * the manifest. getInfo refreshes the manifest, then passes the classpath string and the
 * name-to-checksum map to a consumer. Files ending in .properties, the manifest included, are
 * never counted as content.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.agent.utils.ExtraLibUtil;
import com.dorsavia.launchutils.CheckSumUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.zip.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExtraLibMgr {

    private static final Log log = Logging.get(ExtensionManager.class);

    private final Path dir;
    private final Properties manifest = new Properties();

    public ExtraLibMgr(Path dir) {
        this.dir = dir;
        FileUtil.mkdirs(dir.toFile());
        ExtraLibUtil.loadManifest(manifest, getManifestPath());
    }

    public File getDir() {
        return dir.toFile();
    }

    public boolean isAvailable() {
        return !getContent().isEmpty();
    }

    /**
     * Only names ending in .jar are kept; getContent itself returns every non-properties file.
     */
    public List<String> getExtraJars() {
        return getContent().stream()
            .filter(this::isJar)
            .map(Path::getFileName)
            .map(Path::toString)
            .collect(Collectors.toList());
    }

    /**
     * For example, files a.jar and b.txt give "a.jar:b.txt" on Unix as the classpath. A file whose
     * checksum could not be computed is left out of the map but stays in the classpath.
     */
    public void getInfo(BiConsumer<String, Map<String, String>> consumer) {
        updateManifest();
        Map<String, String> checksums =
            getContent().stream().filter(p -> getSHA(p) != null)
                .collect(Collectors.toMap(this::toKey, this::getSHA));
        consumer.accept(getExtraClasspath(), checksums);
    }

    private String getExtraClasspath() {
        return getContent().stream()
            .map(p -> p.getFileName().toString())
            .collect(Collectors.joining(File.pathSeparator));
    }


    /**
     * Listing errors are logged and treated as an empty directory. Order follows Files.list, which
     * is unspecified, so classpath order can vary.
     */
    public List<Path> getContent() {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> dirs = Files.list(dir)){
            return dirs
                .filter(path -> Files.isRegularFile(path))
                .filter(this::acceptExt)
                .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Error while listing " + dir + ":" + e, e);
            return Collections.emptyList();
        }
    }


    private String toKey(Path path) {
        return path.getFileName().toString();
    }

    private boolean isJar(Path path) {
        return toKey(path).endsWith(".jar");
    }

    private boolean acceptExt(Path path) {
        return Stream.of(".properties").noneMatch(ext -> toKey(path).endsWith(ext));
    }

    /**
     * A missing or unparsable timestamp reads as 0, so a newly added file is hashed on the next
     * call. When hashing fails, the timestamp is not updated, so the file is retried next time.
     * The manifest is written only if at least one checksum was stored.
     */
    private boolean updateManifest() {
        boolean changed=false;
        List<Path> content = getContent();
        if (content.isEmpty()) {
            return false;
        }
        for (Path path: content) {
            String key = toKey(path);
            long lastModified = path.toFile().lastModified();
            long recordedTimestamp = getTimestamp(key);
            if (lastModified != recordedTimestamp) {
                log.debug(key + " has changed " + recordedTimestamp + " to " + lastModified);
                try {
                    manifest.setProperty("sha1." + key, CheckSumUtil.computeSHA1(path.toFile()));
                    manifest.setProperty("ts." + key, String.valueOf(lastModified));
                    changed=true;
                } catch (Exception e) {
                    log.warn("Error while computing SHA1 for " + path);
                    manifest.remove("sha1." + key);
                }

            }
        }
        if (changed) {
            ExtraLibUtil.storeManifest(manifest, getManifestPath());
        }
        return changed;
    }

    private String getSHA(Path path) {
        return manifest.getProperty("sha1." + toKey(path));
    }

    /**
     * Returns 0 when the entry is absent or not a valid long.
     */
    private long getTimestamp(String key) {
        try {
            return Long.parseLong(manifest.getProperty("ts." + key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Path getManifestPath() {
        return dir.resolve("manifest.properties");
    }

}
