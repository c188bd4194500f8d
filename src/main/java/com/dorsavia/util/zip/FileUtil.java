/*
 * Static helpers for zip archives, held in memory or on disk, and for directory trees. The zip
 * readers walk a ZipInputStream entry by entry. getZipEntry returns the data of the first entry
 * whose name matches exactly. readZipEntries collects entry names in stream order. The tree
 * helpers recurse over directories and skip any entry whose bare name matches a regex. The
 * nonCloseable wrappers let a stream go to code that closes it while the caller keeps the
 * underlying stream open, as ZipUtil does.
 */
package com.dorsavia.util.zip;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
  private static final  Log log = Logging.get(FileUtil.class);

  public static String getZipEntryAsString(byte[] zip, String path) throws IOException {
    byte[] data = getZipEntry(zip, path);
    // Decodes with the platform default charset; null means no entry had that name.
    return data == null ? null : new String(data);
  }

  public static byte[] getZipEntry(byte[] zip, String path) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      // ZipInputStream ends each read at the end of the current entry, so reading from in here
      // yields only the matched entry's data.
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        // Exact, case-sensitive match; with duplicate names the first entry wins.
        if (e.getName().equals(path))
          return Files.readFully(in);
      }
    }
    // An absent entry gives null, not an exception.
    return null;
  }

  public static List<String> readZipEntries(Path path) throws IOException {
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path.toFile()))) {
      return readZipEntries(in);
    }
  }

  public static List<String> readZipEntries(byte[] zip) throws IOException {
    return readZipEntries(new ByteArrayInputStream(zip));
  }

  /**
   * zin is not closed here; the Path overload closes the file through its try block, and a byte
   * array needs no closing.
   */
  private static List<String> readZipEntries(InputStream in) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    List<String> entries = new ArrayList<String>();
    for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
      entries.add(e.getName());
    }
    return entries;
  }

  public static File file(File parent, String... paths) {
    // Joins the segments onto the parent; for example, parent "a" with "b", "c" gives a/b/c with
    // the platform separator.
    return Paths.get(parent.getPath(), paths).toFile();
  }

  public static FilterInputStream nonCloseable(InputStream in) {
    return new FilterInputStream(in) {
      // close() does nothing, so the wrapped stream stays open; every other call passes through.
      @Override public void close() { }
    };
  }

  public static FilterOutputStream nonCloseable(OutputStream out) {
    return new FilterOutputStream(out) {
      // FilterOutputStream.close() would flush before closing; this override skips both, so
      // callers must flush themselves.
      @Override public void close() { }
    };
  }

  public static void deleteRecursively(File file, String ignoreRegex, boolean deleteFirstDir)
      throws IOException
  {
    // A missing path is a no-op, not an error.
    if (!file.exists())
      return;
    if (file.isDirectory()) {
      // Children go first because a directory can only be deleted once it is empty; a subdirectory
      // that still holds an ignored entry cannot be deleted, so the call throws.
      for (File f : file.listFiles()) {
        // The regex is matched against the whole bare name, not the path, and it is recompiled on
        // each call.
        if (ignoreRegex == null || !f.getName().matches(ignoreRegex))
          deleteRecursively(f, ignoreRegex, true);
      }
    }
    // The existence check means a file that vanished by other means counts as deleted;
    // deleteFirstDir false empties the root but keeps it.
    if (deleteFirstDir && !file.delete() && file.exists()) {
      throw new IOException("Couldn't delete file '"+file.getAbsolutePath()+"'");
    }
  }

  public static void copyTree(File src, File dst, String ignoreRegex) throws IOException {
    if (!src.isDirectory()) {
      throw new IllegalArgumentException("Source not a directory: "+src);
    }
    // Compiled once and reused through the whole recursion.
    Pattern pat = (ignoreRegex != null)? Pattern.compile(ignoreRegex) : null;
    copyTree0(src, dst, pat);
  }

  private static void copyTree0(File src, File dst, Pattern pat) throws IOException {
    Files.mkdirs(dst);
    for (File f : src.listFiles()) {
      // A matching directory is skipped along with its whole subtree.
      if (pat == null || !pat.matcher(f.getName()).matches()) {
        if (f.isDirectory()) {
          copyTree0(f, new File(dst, f.getName()), pat);
        } else {
          Files.copy(f, dst);
        }
      }
    }
  }

  public static void delete(File file) {
    // A failed delete is only logged at debug level and never thrown.
    if (!file.delete() && log.isDebugEnabled()) {
      log.debug("File not deleted: %s", file);
    }
  }

  public static void mkdirs(File file) {
    // mkdirs() returns false for a directory that already exists, so the exists check keeps that
    // case from warning.
    if (!file.mkdirs() && !file.exists())
      log.warn("Could not create directory %s", file);
  }

  public static void store(File file, String data) {
    try {
      // Writes the data as UTF-8 bytes; the checked IOException is handed to
      // ExceptUtils.throwAsUnchecked rather than declared.
      Files.store(file, data.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      ExceptUtils.throwAsUnchecked(e);
    }
  }

  /**
   * Resolves the path and returns if it's a sub path of root.
   */
  public static boolean isUnder(Path file, Path root) throws IOException {
    // A relative file is resolved under root, and an absolute one replaces it. Canonical forms
    // remove ".." and follow symlinks, so "../x" gives false. Path.startsWith compares whole name
    // elements, so /data/rootx is not under /data/root.
    Path path = root.resolve(file);
    return path.toFile().getCanonicalFile().toPath().startsWith(root.toFile().getCanonicalFile().toPath());
  }
}
