/*
 * Serves tool archives bundled as classpath resources. It tries the .zip resource before the
 * .tar.gz one and copies the one it finds to archives/<system>/<tool>/<version>, keeping the
 * resource's file name.
 */
package com.dorsavia.psrv.tools.repo;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.io.Files;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public class JarArchiveResolver implements ArchiveResolver {

  private Path archives;

  public JarArchiveResolver(Path archives) {
    this.archives = archives;
  }

  @Override
  public Path downloadArchive(String tool, String version, String system) {
    String path = getString(tool, version, system, "zip");
    InputStream in = getClass().getResourceAsStream(path);
    if (in == null) {
      path = getString(tool, version, system, "tar.gz");
      in = getClass().getResourceAsStream(path);
    }
    if (in == null) {
      // The message names the tar.gz path, the last one tried.
      throw new RuntimeException("Archive not found: " + path);
    }
    // Keeps only what follows the last slash, for example jdk-11.0.5-linux-x64.zip.
    final String fileName = path.replaceAll(".*/", "");
    Path dst = archives.resolve(system).resolve(tool).resolve(version).resolve(fileName);
    Files.createEnclosingDir(dst.toFile());
    try {
      Files.pipe(in, new FileOutputStream(dst.toFile()), true);
    } catch (IOException e) {
      throw ExceptUtils.rethrow(e);
    }
    return dst;
  }

  private static String getString(String tool, String version, String system, String extension) {
    // For jdk, 11.0.5, linux-x64 and zip this gives
    // /lib/linux-x64/jdk/11.0.5/jdk-11.0.5-linux-x64.zip.
    return String.format("/lib/%s/%s/%s/%s-%s-%s.%s",
            system, tool, version, tool, version, system, extension);
  }
}
