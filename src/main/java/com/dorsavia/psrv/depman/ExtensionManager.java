/*
 * Keeps extension folders under extDir in a per-version layout and tracks each extension's state.
 * Folders that still hold ext.xml at their top level are migrated into a subfolder named after
 * their version, with a versions.json beside it. Uploaded zip archives are unpacked into the
 * extension and jar directories. Conflicts are recomputed against the installed distribution, and
 * an Extension snapshot event is fired after each change. The extensions map caches one
 * ExtensionImpl per folder name, is filled lazily by getExtension and is shared by all callers.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.hint.hints.ExtensionDependencyMissing;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.ExtConflicts;
import com.dorsavia.psrv.repo.Extension;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.TargetUtil;
import com.dorsavia.psrv.repo.VersionedExtension;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.impl.CfgExtension;
import com.dorsavia.psrv.repo.impl.ExtensionImpl;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.util.zip.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExtensionManager {

    private static final Log log = Logging.get(ExtensionManager.class);

    private final Path extDir;

    private final DepManager depManager;
    private final FireListEvents events;
    /**
     * Only deleteExtension removes entries, so a cached object outlives later changes on disk
     * until its folder is deleted; getExtensions sees only ids loaded so far.
     */
    private final Map<String, ExtensionImpl> extensions = new HashMap<>();

    private final CSOptions opt;
    private final FSEnvironment env;

    public ExtensionManager(CSOptions opt, FSEnvironment env, Path extDir, DepManager depManager, FireListEvents events) {
        this.opt = opt;
        this.env = env;
        this.extDir = extDir;
        this.depManager = depManager;
        this.events = events;
    }

    /**
     * Returns an empty list when extDir is absent. upload relies on the result holding exactly one
     * entry to identify the extension it just unpacked, so any other leftover unmigrated folder
     * makes that upload fail.
     */
    public List<CfgExtension> checkForMigration() {
        if (Files.exists(extDir)) {
            try (Stream<Path> elems = Files.list(extDir)) {
                return elems
                        .filter(path -> Files.isDirectory(path))
                        .filter(f -> Files.exists(f.toAbsolutePath().resolve("ext.xml"), LinkOption.NOFOLLOW_LINKS))
                        .map(this::migrateExtension)
                        .collect(Collectors.toList());
            } catch (IOException e) {
                throw new RuntimeException("Cannot access extensions files: " + e.getMessage(), e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Reads the version from ext.xml and moves every top-level regular file except .json ones into
     * a subfolder named after it. For example, foo/ext.xml with version 1.2 becomes
     * foo/1.2/ext.xml, while JSON files stay so versions.json remains at the extension level.
     * Subdirectories are not moved.
     */
    private CfgExtension migrateExtension(Path toMigrate) {
        Config config = Configs.parseXml(toMigrate.resolve("ext.xml").toFile());
        String version = config.getString("version");
        String id = toMigrate.getFileName().toString();
        Path newPath = toMigrate.resolve(version);
        log.info("Found extensions files in the wrong path: " + toMigrate + ". Will move them in the right directory: " + newPath);
        try (Stream<Path> files = Files.list(toMigrate)) {
            files
                    .filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().endsWith(".json"))
                    .forEach(f -> moveFiles(f, newPath));
        } catch (IOException e) {
            throw new RuntimeException("Cannot access extension files: " + e.getMessage(), e);
        }
        // This runs after the move so the folder ends up with versions.json plus the version
        // folder, the two entries initExtension needs. An existing versions.json is kept as is.
        createVersionFile(version, toMigrate);
        ExtensionImpl extension = getExtension(id);
        return extension.getExtension(version);
    }

    private void createVersionFile(String version, Path extensionPath) {
        Path versionFile = extensionPath.resolve("versions.json");
        if (!Files.exists(versionFile)) {
            ExtensionImpl.createVersionFile(versionFile, version);
        }
    }

    /**
     * Copies and then deletes one file. The destination folder is created on the first call,
     * non-recursively, which works because it sits directly inside the folder being migrated. A
     * same-named file already in the destination is overwritten.
     */
    private static void moveFiles(Path sourceFolder, Path destinationFolder) {
        try {
            if (!Files.exists(destinationFolder)) {
                Files.createDirectory(destinationFolder);
            }
            Files.copy(sourceFolder, destinationFolder.resolve(sourceFolder.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(sourceFolder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every extension folder, which also fills the cache, and keeps each module whose target
     * rules match at least one instance. An empty instance collection yields an empty list because
     * anyMatch on an empty stream is false.
     */
    public List<VersionedModule> getExternalDeps(Collection<EnvInstance> instances) {

        List<VersionedModule> ret = new ArrayList<>();
        for (ExtensionImpl extension : readExtensions()) {
            VersionedModule externalDep = extension.getModule();
            if (shouldTarget(externalDep, instances)) {
                ret.add(externalDep);
            }
        }
        return ret;
    }

    private boolean shouldTarget(VersionedModule plugin, Collection<EnvInstance> targets) {
        return targets.stream().anyMatch(i -> TargetUtil.shouldTargetInstance(plugin, i.getModule(), i, true));
    }

    /**
     * The folder's existence is checked on every call, even for cached ids, and a missing folder
     * throws rather than returning null. If initExtension throws, computeIfAbsent records no
     * mapping, so a later call retries; the failure is rethrown wrapped with the id.
     */
    public ExtensionImpl getExtension(String id) {
        if (Files.exists(extDir.resolve(id))) {
            try {
                return extensions.computeIfAbsent(id, extId -> initExtension(extDir.resolve(extId)));
            } catch (Exception e) {
                throw new RuntimeException("Extension cannot be created:" + id + " : " + e.getMessage(), e);
            }
        }
        throw new RuntimeException("Extension files cannot be found:" + id);
    }

    private ExtensionImpl initExtension(Path extPath) {
        // File.list returns null when the path is not a readable directory, which falls through to
        // the exception.
        String[] extVersionsList = extPath.toFile().list();
        if (extVersionsList != null && extVersionsList.length > 1) { // directory must contain versions file and one extension

            return new ExtensionImpl(extPath);
        }
        throw new RuntimeException("Extension files cannot be found in: " + extPath);
    }

    /**
     * Returns a copy, so callers cannot alter the cache through it.
     */
    public List<Extension> getExtensions() {
        return new ArrayList<>(extensions.values());
    }

    public Set<VersionedExtension> getExtensionVersions(String id) {
        ExtensionImpl extension = getExtension(id);
        return extension.getVersions();
    }

    /**
     * Non-fatal conflicts, as last computed, still allow activation; fatal ones are refused before
     * any state changes.
     */
    public void setActiveVersion(String id, String version) {
        ExtensionImpl extension = getExtension(id);
        ExtConflicts extConflicts = extension.getExtension(version).getConflicts();
        if (extConflicts != null && extConflicts.isFatal()) {
            throw new RuntimeException("An extension with fatal conflicts cannot be set as default version");
        }
        extension.setActiveVersion(version);
        events.fireSnapshot(Extension.class);
    }

    /**
     * Every subdirectory goes through getExtension, so one folder that cannot be initialised
     * aborts the whole listing with an exception.
     */
    private List<ExtensionImpl> readExtensions() {
        if (!Files.isDirectory(extDir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> elems = Files.list(extDir)) {
            return elems
                    .filter(path -> Files.isDirectory(path))
                    .map(f -> getExtension(f.getFileName().toString()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return true if the setActive should be done
     */
    public boolean upload(ZipInputStream zin, boolean allowNonFatal) throws IOException {
        // Entries under ext/ are written below extDir and entries under jars/ below the
        // environment's jar directory. Other files are logged and skipped, as are directory
        // entries.
        Path jarsDir = getJarsDir();
        InputStream nc = FileUtil.nonCloseable(zin);
        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
            String path = e.getName();
            if (log.isDebugEnabled()) {
                log.debug(path);
            }
            if (!e.isDirectory()) {
                String subpath;
                // For example, "ext/foo/ext.xml" becomes "foo/ext.xml" and is stored at
                // extDir/foo/ext.xml.
                if ((subpath = stripPrefix(path, "ext/")) != null) {
                    handleExt(subpath, nc);
                } else if ((subpath = stripPrefix(path, "jars/")) != null) {
                    handleJar(jarsDir, subpath, nc);
                } else {
                    log.warn("Unknown path found in zip: %s", path);
                }
            }
        }
        // Files already unpacked stay on disk if this count check throws.
        List<CfgExtension> uploadedExtList = checkForMigration();
        if (uploadedExtList.size() != 1) {
            throw new RuntimeException("Unable to find the uploaded extension: Found " + uploadedExtList.size() + " uploaded extensions.");
        }
        CfgExtension uploadedExt = uploadedExtList.get(0);
        String extId = uploadedExt.getId();
        String version = uploadedExt.getVersion();
        // Conflicts for all extensions are refreshed before the uploaded version's conflicts are
        // read below; with no installed distribution nothing is recomputed.
        check();

        events.fireSnapshot(Extension.class);

        ExtensionImpl extension = getExtension(extId);
        ExtConflicts conflicts = extension.getExtension(version).getConflicts();
        // No conflicts activates the version. Non-fatal conflicts activate it only when
        // allowNonFatal is true. Fatal conflicts always return false.
        if (conflicts != null && (!allowNonFatal || conflicts.isFatal())) {
            return false; // no auto-setActive if the found conflicts are not allowed
        }
        extension.setActiveVersion(version);
        return true;
    }

    /**
     * The whole entry is read into memory before being stored.
     */
    private void handleJar(Path jarsDir, String subpath, InputStream nc) throws IOException {
        com.dorsavia.io.Files.store(resolveInside(jarsDir, subpath).toFile(), com.dorsavia.io.Files.readFully(nc));
    }

    private void handleExt(String subpath, InputStream nc) throws IOException {
        com.dorsavia.io.Files.store(resolveInside(extDir, subpath).toFile(), com.dorsavia.io.Files.readFully(nc));
    }

    // rejects zip entries that would be written outside the target directory
    private static Path resolveInside(Path base, String subpath) throws IOException {
        // Both paths are normalised before the comparison, and Path.startsWith compares whole name
        // elements. For example, base /data/ext with subpath "../x" gives /data/x and is rejected,
        // and /data/ext2 would not count as inside /data/ext.
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path target = normalizedBase.resolve(subpath).normalize();
        if (!target.startsWith(normalizedBase)) {
            throw new IOException("Invalid path found in zip: " + subpath);
        }
        return target;
    }

    /**
     * Returns null when the prefix is absent; otherwise returns the remainder, which may be empty.
     */
    private String stripPrefix(String s, String prefix) {
        if (!s.startsWith(prefix)) {
            return null;
        }
        return s.substring(prefix.length());
    }

    /**
     * The walk deletes files first and each directory after its contents. An IOException partway
     * stops the walk with some files already gone, and the cache entry and event are then skipped.
     */
    public void deleteExtension(String id) throws IOException {
        Path start = extDir.resolve(id);
        if (!Files.isDirectory(start)) {
            throw new IllegalStateException("No such extension: " + id);
        }
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        extensions.remove(id);
        events.fireSnapshot(Extension.class);
    }

    /**
     * The canRemoveVersion check comes before any disk access, so a version the extension refuses
     * to drop is never touched.
     */
    public void deleteVersion(String id, String version) throws IOException {
        Path extensionDir = extDir.resolve(id);
        ExtensionImpl versions = getExtension(id);
        if (!versions.canRemoveVersion(version)) {
            throw new RuntimeException("Can't delete active extension version");
        }
        Path versionDir = extensionDir.resolve(version);
        if (!Files.isDirectory(versionDir)) {
            throw new IllegalStateException("No such version or extension: " + id + " - " + version);
        }
        Files.walkFileTree(versionDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        events.fireSnapshot(Extension.class);
    }

    /**
     * Recomputes conflicts against the newly installed distribution, then notifies listeners.
     */
    public void postInstall(Distribution d) {
        computeConflicts(d);
        events.fireSnapshot(Extension.class);
    }

    private void computeConflicts(Distribution d) {
        for (ExtensionImpl extensionVersions : readExtensions()) {
            // Clearing first keeps conflicts found against a previous distribution from being
            // carried over.
            extensionVersions.clearConflicts();
            extensionVersions.computeConflicts(d, depManager);
        }
    }

    private ExtConflicts getExtConflicts(Distribution distribution, CfgExtension extension) {
        Collection<Dependency> deps = extension.getModule().getComputedDeps();
        Collection<Dependency> missingDeps = depManager.findMissingDeps(deps, distribution, true);
        return new ExtConflicts().computeConflicts(distribution, extension, missingDeps);
    }

    public void check() {
        InstalledDistrib installedDistrib = env.getInstalledDistrib();
        if (installedDistrib != null) {
            computeConflicts(installedDistrib.getDistribution());
        }
    }

    /**
     * Runs the given action and commits the whole extension directory through the given Git tool.
     */
    public void commit(GitTool gitTool, ThrowingRunnable runnable, String message, Object... args) {
        gitTool.commitDir(extDir.toFile(), runnable, message, args);
    }

    public Path getJarsDir() {
        // Each environment name gets its own jar directory from the options.
        return opt.getExtJars(env.getName());
    }

    /**
     * Takes the conflicts of the version returned by each extension's no-argument getExtension and
     * skips versions without conflicts. It produces one missing-dependency hint per extension id
     * whose conflicts are fatal.
     */
    public List<Hint> getHints() {
        Map<String, ExtConflicts> conflictsPerActiveExt =
                readExtensions().stream()
                .map(ExtensionImpl::getExtension)
                .filter(e -> e.getConflicts() != null)
                .collect(Collectors.toMap(CfgExtension::getId, CfgExtension::getConflicts));

        // gather hints about fatal extensions
        return conflictsPerActiveExt.entrySet().stream()
                .filter(e -> e.getValue().isFatal())
                .map(e -> new ExtensionDependencyMissing(e.getKey()))
                .collect(Collectors.toList());
    }

}
