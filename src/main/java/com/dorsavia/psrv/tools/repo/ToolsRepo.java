/*
 * Manages tools on disk in two trees under one root. Archives are kept under
 * archives/<system>/<tool>/<version>, and tools extracted for the local system under
 * <system>/<tool>/<version>. require first looks for an extracted version; if it is missing,
 * install takes a stored archive or gets one through the resolver, and extract unpacks it. Without
 * a resolver, only archives already stored can be used. Listing, installing and deleting archives
 * work on the archive tree for any system.
 */
package com.dorsavia.psrv.tools.repo;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.launchutils.DownloadSource;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.util.zip.FileUtil;
import com.dorsavia.util.zip.TarUtil;
import com.dorsavia.util.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ToolsRepo {

  private static final Log log = Logging.get(ToolsRepo.class);
  private final Path archives;
  private final Path tools;
  private final String localSystem;
  /**
   * Null unless an upstream URL was given or a resolver was set later; resolveArchive throws
   * IllegalStateException when it needs a resolver and this is null.
   */
  private ArchiveResolver resolver;

  public ToolsRepo(Path root, String system) {
    this(root, system, null, null);
  }

  public ToolsRepo(Path root, String system, String upstreamUrl, DownloadSource src) {
    this.localSystem = system;
    this.archives = root.resolve("archives");
    this.tools = root.resolve(system);
    if (upstreamUrl != null) {
      resolver = new HttpArchiveResolver(upstreamUrl, this.archives, src);
    }
  }

  public void setResolver(ArchiveResolver resolver) {
    this.resolver = resolver;
  }

  /**
   * Returns tools/<tool>/<latest> by RevisionComparator over all extracted entries, without the
   * single-subdirectory step that require(tool, version) applies. When nothing is extracted yet,
   * it installs the latest available archive.
   */
  public Path require(String tool) {
    final Path toolDir = tools.resolve(tool);
    FileUtil.mkdirs(toolDir.toFile());
    return findLatestVersion(toolDir).map(toolDir::resolve)
            .orElseGet(() -> install(tool, null));
  }

  /**
   * Unlike require, this never installs; null means the version is not extracted.
   */
  public Path peek(String tool, String version) {
    final Path versionDir = tools.resolve(tool).resolve(version);
    if (!versionDir.toFile().exists()) {
      return null;
    }
    return checkSingleDir(versionDir);
  }

  public Path require(String tool, String version) {
    Path versionDir = tools.resolve(tool).resolve(version);
    if (!versionDir.toFile().exists()) {
      versionDir = install(tool, version);
    }
    return checkSingleDir(versionDir);
  }

  /**
   * Returns the only subdirectory if the version directory contains nothing else,
   * otherwise the version directory itself.
   */
  private Path checkSingleDir(Path versionDir) {
    File[] files = versionDir.toFile().listFiles();
    if (files != null && files.length == 1 && files[0].isDirectory()) {
      return files[0].toPath();
    }
    return versionDir;
  }

  private Path install(String tool, String wishedVersion) {
    if (log.isDebugEnabled()) {
      log.debug("install %s", tool);
    }
    final Path toolDir = archives.resolve(localSystem).resolve(tool);
    // With no wished version, the highest locally stored version is used. A stored archive is
    // always preferred, and the resolver is asked only when none is stored.
    final Optional<String> versionFound = wishedVersion == null ?
            findLatestVersion(toolDir) : findVersion(toolDir, wishedVersion);
    final Path archive = versionFound
            .map(s -> findLocalArchive(toolDir.resolve(s)))
            .orElseGet(() -> resolveArchive(tool, localSystem, wishedVersion));
    // The version is taken from the archive's parent directory, which also covers a download whose
    // version the resolver chose.
    final String version = archive.toFile().getParentFile().getName();
    return extract(tool, version, archive);
  }

  public List<String> listSystems() {
    try (final Stream<Path> s = Files.list(archives)) {
      return s.filter(p -> p.toFile().isDirectory()).map(p -> p.toFile().getName())
              .filter(n -> n.matches("(linux|windows)-.*(32|64)"))
              .collect(Collectors.toList());
    } catch (Exception ex) {
      // A missing archives directory gives an empty list without logging.
      if (!(ex instanceof NoSuchFileException)) log.error(ex);
      return Collections.emptyList();
    }
  }

  private List<String> listArchiveVersions(String tool, String system) {
    try (final Stream<Path> s = Files.list(archives.resolve(system).resolve(tool))) {
      return s.map(Path::toFile)
              .filter(File::isDirectory)
              .filter(d -> d.getName().matches("(\\d|\\d.*\\d)"))
              .filter(d -> {
                final File[] files = d.listFiles();
                return files != null && Stream.of(files)
                        .anyMatch(f -> isArchive(f.getName()));
              })
              .map(File::getName)
              .sorted(RevisionComparator.REVERSED)
              .collect(Collectors.toList());
    } catch (Exception ex) {
      if (!(ex instanceof NoSuchFileException)) log.error(ex);
      return Collections.emptyList();
    }
  }

  public List<ArchiveInfo> listArchives(String tool) {
    final ArrayList<ArchiveInfo> res = new ArrayList<>();
    for (String system : listSystems()) {
      List<String> versions = listArchiveVersions(tool, system);
      for (String version : versions) {
        // resolveArchive usually finds the stored file here; it calls the resolver only when no
        // archive name in that directory contains the version.
        File file = resolveArchive(tool, system, version).toFile();
        res.add(new ArchiveInfo(tool, system, version, file));
      }
    }
    return res;
  }

  public Path resolveArchive(String tool, String system, String version) {
    final Path toolDir = getArchiveDir(tool, system);
    if (version != null) {
      // For jdk, 11.0.5 and linux-x64 this is jdk-11.0.5-linux-x64.zip; failing that, any zip or
      // tar.gz file whose name contains the version is taken.
      final Path archive = toolDir.resolve(version).resolve(tool + "-" + version + "-" + system + ".zip");
      if (archive.toFile().exists()) {
        return archive;
      }
      if (toolDir.toFile().isDirectory()) {
        try (final Stream<Path> s = Files.list(toolDir.resolve(version))) {
          final Optional<Path> path = s.filter(p -> {
            String name = p.toFile().getName();
            return name.contains(version) && isArchive(name);
          }).findAny();
          if (path.isPresent()) {
            return path.get();
          }
        } catch (IOException e) {
          // An IOException, such as a missing version directory, is only logged, and the lookup
          // falls through to the resolver.
          log.error(e);
        }
      }
    }

    if (resolver == null) {
      throw new IllegalStateException(String.format(
              "No archive found for %s (%s) and no way to download it.", tool, system));
    }

    // Also reached with a null version, which leaves the choice of version to the resolver.
    return resolver.downloadArchive(tool, version, system);
  }

  /**
   * Parameter order here is (tool, system), unlike the public overload's (system, tool, version).
   */
  private Path getArchiveDir(String tool, String system) {
    return archives.resolve(system).resolve(tool);
  }

  private static boolean isArchive(String name) {
    return name.endsWith(".tar.gz") || name.endsWith(".zip");
  }

  public Path getArchiveDir(String system, String tool, String version) {
    return archives.resolve(system).resolve(tool).resolve(version);
  }

  private Path findLocalArchive(Path dir) {
    try (final Stream<Path> files = Files.list(dir)) {
      // get() throws NoSuchElementException when the directory holds no zip or tar.gz file.
      return files.filter(p -> p.toString().endsWith(".zip") ||
              p.toString().endsWith(".tar.gz")).findAny().get();
    } catch (IOException e) {
      throw ExceptUtils.rethrow(e);
    }
  }

  private Path extract(String tool, String version, Path archive) {
    final Path dir = tools.resolve(tool).resolve(version);
    log.info("Extracting %s into %s", archive, dir);
    FileUtil.mkdirs(dir.toFile());
    // The format is chosen by file suffix alone.
    if (archive.toString().endsWith(".zip")) {
      try {
        ZipUtil.unzip(archive, dir);
      } catch (IOException e) {
        throw ExceptUtils.rethrow(e);
      }
    } else if (archive.toString().endsWith(".tar.gz")) {
      try {
        TarUtil.unzip(archive, dir);
      } catch (Exception e) {
        throw ExceptUtils.rethrow(e);
      }
    } else {
      throw new IllegalStateException("Don't know how to extract archive " + archive +
              ". Only zip supported");
    }
    return dir;
  }

  private static Optional<String> findVersion(Path toolDir, String version) {
    Path dir = toolDir.resolve(version);
    if (dir.toFile().exists()) {
      return Optional.of(version);
    }
    return Optional.empty();
  }

  private static Optional<String> findLatestVersion(Path toolDir) {
    if (!toolDir.toFile().isDirectory()) {
      return Optional.empty();
    }
    try (final Stream<Path> files = Files.list(toolDir)) {
      // Every entry name counts, files included; the result is empty when the directory has no
      // entries.
      return files.map(p -> p.toFile().getName()).max(RevisionComparator.INSTANCE);
    } catch (IOException e) {
      throw ExceptUtils.rethrow(e);
    }
  }

  public Path getArchiveDir() {
    return this.archives;
  }

  public Path getLatestArchive(String tool, String system) {
    final Path toolDir = archives.resolve(system).resolve(tool);
    // Throws when the tool has no version directory for that system.
    return findLatestVersion(toolDir).map(v -> findLocalArchive(toolDir.resolve(v)))
            .orElseThrow(() -> new RuntimeException(
                    String.format("Archive for %s (%s) not found", tool, system)));
  }

  public String getLocalSystem() {
    return localSystem;
  }

  /**
   * Activates JarArchiveResolver.
   */
  public void enableJarResolver() {
    this.setResolver(new JarArchiveResolver(archives));
  }

  /**
   * Installs local archive into repo. Archive is identified from archive name.
   *
   * @param file {@link File} with archive
   * @return {@link ArchiveInfo} describing installed archive.
   */
  public ArchiveInfo installArchive(File file) throws IOException {
    // Only Zulu or Zing JDK names are accepted; any other name throws IllegalArgumentException
    // before anything is moved.
    ArchiveInfo info = JDKUtil.parseArchiveName(file);
    Path dir = getArchiveDir(info.getSystem(), info.getTool(), info.getVersion());
    FileUtil.mkdirs(dir.toFile());
    // The file keeps its name, so resolveArchive later finds it because the name contains the
    // version.
    Files.move(file.toPath(), dir.resolve(file.getName()));
    return info;
  }

  public void deleteArchive(ArchiveInfo info) throws IOException {
    Path dir = getArchiveDir(info.getSystem(), info.getTool(), info.getVersion());
    // Removes the whole version directory, including any other files stored in it.
    com.dorsavia.io.Files.deleteRecursively(dir.toFile());
  }

}
