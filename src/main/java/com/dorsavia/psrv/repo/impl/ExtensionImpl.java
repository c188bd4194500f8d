/*
 * Manages one extension directory holding a versions.json, which names the active version, and one
 * subdirectory per version. The constructor reads versions.json, and the interface getters
 * delegate to a CfgExtension that getExtension rebuilds for the active version on each call.
 * computeConflicts fills an in-memory map from version name to ExtConflicts, which getExtension
 * attaches, so conflicts show only after computeConflicts has run and until clearConflicts.
 * setActiveVersion rewrites versions.json.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.depman.DepManager;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ExtConflicts;
import com.dorsavia.psrv.repo.Extension;
import com.dorsavia.psrv.repo.ExtensionVersionsData;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.VersionedExtension;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.util.Json;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ExtensionImpl implements Extension {

    private final ExtensionVersionsData data;
    private final Path extPath;
    /**
     * Keyed by version directory name. It is empty until computeConflicts runs, so getExtension
     * passes null conflicts for any version not in it.
     */
    private final Map<String, ExtConflicts> conflicts = new TreeMap<>();

    public void setActiveVersion(String activeVersion) {
        // Only the existence of the path under extPath is checked, not whether it holds the
        // descriptor files getVersionsDir requires.
        if (Files.exists(extPath.resolve(activeVersion))) {
            data.setActiveVersion(activeVersion);
            // The in-memory active version is changed before the write, so a failed save leaves
            // data and versions.json out of step.
            saveToFile();
        } else {
            throw new RuntimeException("Cannot find " + activeVersion + " version file in " + extPath);
        }
    }

    public CfgExtension getExtension() {
        return getExtension(getVersion());
    }

    public CfgExtension getExtension(String version) {
        return new CfgExtension(getVersionDir(version), conflicts.get(version), isActiveVersion(version));
    }

    public Set<CfgExtension> getExtensions() {
        // Versions are compared as strings, so 1.10 sorts before 1.9, and two directories with the
        // same name at different depths collapse to one entry.
        return getVersionsDir()
                .stream()
                .map(d -> d.getFileName().toString())
                .map(this::getExtension)
                .collect(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(CfgExtension::getVersion))
                ));
    }


    public void clearConflicts() {
        conflicts.clear();
    }

    public boolean canRemoveVersion(String version) {
        // Only the active version is protected; any other name, including one that does not exist,
        // returns true.
        return !Objects.equals(getVersion(), version);
    }

    public ExtensionImpl(Path extDir) {
        this.extPath = extDir;
        try {
            // versions.json must already exist; an IOException becomes an unchecked
            // RuntimeException, so no instance is created.
            data = Json.MAP.readValue(extPath.resolve("versions.json").toFile(), ExtensionVersionsData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void computeConflicts(Distribution distribution, DepManager depManager) {
        List<Path> versionsDir = getVersionsDir();
        for (Path versionDir : versionsDir) {
            // Built with empty conflicts and marked inactive purely to read the module's computed
            // dependencies.
            CfgExtension ext = new CfgExtension(versionDir, new ExtConflicts(), false);
            // only the deps of the extension's module are checked
            Collection<Dependency> deps = ext.getModule().getComputedDeps();
            Collection<Dependency> missingDeps = depManager.findMissingDeps(deps, distribution, true);
            ExtConflicts versionConflicts = new ExtConflicts().computeConflicts(distribution, ext, missingDeps);
            // Entries for the same version are overwritten, but entries for versions no longer on
            // disk stay until clearConflicts.
            conflicts.put(versionDir.getFileName().toString(), versionConflicts);
        }
    }

    @NotNull
    private Path getVersionDir(String versionId) {
        return extPath.resolve(versionId);
    }

    @NotNull
    private List<Path> getVersionsDir() {
        List<Path> directoryList = new ArrayList<>();
        try {
            // The walk is recursive, so every directory at any depth that holds ext.xml,
            // module.xml and computedDeps.xml counts, including extPath itself; postVisitDirectory
            // lists nested directories before their parents.
            Files.walkFileTree(extPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    if(Files.exists(dir.resolve("ext.xml"))
                            && Files.exists(dir.resolve("module.xml"))
                            && Files.exists(dir.resolve("computedDeps.xml"))){
                        directoryList.add(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new RuntimeException("Cannot access extension files", e);
        }
        return directoryList;
    }

    private boolean isActiveVersion(String version) {
        return data.getActiveVersion().equals(version);
    }

    /**
     * Static so the file can be written without an instance, since the constructor needs
     * versions.json to exist already.
     */
    public static void createVersionFile(Path versionFile, String version) {
        ExtensionVersionsData createdData = new ExtensionVersionsData(version);
        saveJson(versionFile, createdData);
    }

    private void saveToFile() {
        saveJson(extPath.resolve("versions.json"), data);
    }

    private static void saveJson(Path path, ExtensionVersionsData data) {
        try {
            Json.MAP.writeValue(path.toFile(), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getId() {
        // This and the other delegating getters each build a fresh CfgExtension for the active
        // version, so results reflect the current files.
        return getExtension().getId();
    }

    @Override
    public String getVersion() {
        return data.getActiveVersion();
    }

    @Override
    public Set<VersionedExtension> getVersions() {
        // Same scan and ordering as getExtensions, with each element cast to the interface type.
        return getVersionsDir()
                .stream()
                .map(d -> d.getFileName().toString())
                .map(this::getExtension)
                .map(VersionedExtension.class::cast)
                .collect(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(VersionedExtension::getVersion))
                ));
    }

    @Override
    public String getType() {
        return getExtension().getType();
    }

    @Override
    public String getDistribVersion() {
        return getExtension().getDistribVersion();
    }

    @Override
    public VersionedModule getModule() {
        return getExtension().getModule();
    }

    @Override
    public List<VersionLock> getVersionLocks() {
        return getExtension().getVersionLocks();
    }

    @Override
    public ExtConflicts getConflicts() {
        return getExtension().getConflicts();
    }

}
