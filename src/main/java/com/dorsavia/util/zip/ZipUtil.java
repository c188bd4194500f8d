/*
 * Extracts zip archives into a directory. Every overload ends in the three-argument form, which
 * walks the entries in order. It passes each name through SandBoxedFiles.safeAccess to keep the
 * target inside destDir, then creates directories or copies file data. Only the Path overload
 * closes its stream.
 */
package com.dorsavia.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
  public static void unzip(Path zipFile, Path destDir) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zipFile))) {
      unzip(zin, destDir);
    }
  }

  public static void unzip(InputStream in, Path destDir) throws IOException {
    unzip(new ZipInputStream(in), destDir);
  }

  public static void unzip(InputStream in, Path destDir, boolean replaceExisting) throws IOException {
    unzip(new ZipInputStream(in), destDir, replaceExisting);
  }

  public static void unzip(ZipInputStream zin, Path destDir, boolean replaceExisting) throws IOException {
    InputStream nc = FileUtil.nonCloseable(zin);
    for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
      Path destPath = SandBoxedFiles.safeAccess(destDir, e.getName());
      if (e.isDirectory()) {
        Files.createDirectories(destPath);
      } else {
        // Parents are created because a file entry may come before its directory entry, or have
        // none.
        destPath.toFile().getParentFile().mkdirs();
        if (replaceExisting) {
          Files.copy(nc, destPath, StandardCopyOption.REPLACE_EXISTING);
        } else {
          // Without REPLACE_EXISTING, an existing target makes Files.copy throw
          // FileAlreadyExistsException.
          Files.copy(nc, destPath);
        }
      }
    }
  }

  public static void unzip(ZipInputStream zin, Path destDir) throws IOException {
    unzip(zin, destDir, false);
  }
}
