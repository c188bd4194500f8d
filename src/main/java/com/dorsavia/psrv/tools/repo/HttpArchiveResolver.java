/*
 * Downloads a tool archive from an upstream HTTP service into the archives tree. It writes a
 * temporary file under archives/<system>/<tool> and then moves it into a subdirectory named after
 * the version.
 */
package com.dorsavia.psrv.tools.repo;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.io.Files;
import com.dorsavia.launchutils.DownloadMeta;
import com.dorsavia.launchutils.DownloadSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

public class HttpArchiveResolver implements ArchiveResolver {

  private final String upstreamUrl;
  private final Path archives;
  private final DownloadSource src;

  HttpArchiveResolver(String upstreamUrl, Path archives, DownloadSource src) {
    this.upstreamUrl = upstreamUrl;
    this.archives = archives;
    this.src = src;
  }

  public Path downloadArchive(String tool, String version, String system) {
    try {
      // For jdk, linux-x64 and 11.0.5 this is upstreamUrl +
      // "/archive/jdk?system=linux-x64&version=11.0.5"; with a null version the parameter is
      // dropped and the version is read back from TOOL_VERSION.
      String url = upstreamUrl + "/archive/" + tool + "?system=" + system;
      if (version != null) url += "&version=" + version;
      final Path toolArchiveDir = archives.resolve(system).resolve(tool);
      final File tempFile = toolArchiveDir.resolve("archive-" + tool + ".tmp").toFile();
      Files.createEnclosingDir(tempFile);
      final DownloadMeta meta = src.download(new URL(url), tempFile);
      if (version == null) version = meta.get(DownloadMeta.Key.TOOL_VERSION);
      String fileName = meta.get(DownloadMeta.Key.FILE_NAME, tempFile::getName);
      // ToolsRepo.install reads the version from this parent directory's name; java.nio Files.move
      // without options fails if the target already exists.
      final Path archive = toolArchiveDir.resolve(version).resolve(fileName);
      Files.createEnclosingDir(archive.toFile());
      java.nio.file.Files.move(tempFile.toPath(), archive);
      return archive;
    } catch (Exception e) {
      throw ExceptUtils.rethrow(e);
    }
  }

}
