/*
 * getOrCreate hashes the URL, the entry name and the stored properties text into a cache key, and
 * returns the file already under that key if one exists. Otherwise it downloads the outer zip,
 * extracts the matching inner archive, and rewrites that archive with its psrv.properties
 * replaced. The new archive is written to a temporary file in the target directory and is moved
 * onto the target only after its stream is closed.
 */
package com.dorsavia.psrv.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds a root project archive: the entry {@code entryName} of the ext-builder archive at {@code url}
 * (relative to the server when it starts with "/") plus a psrv.properties holding the server URL and
 * the input properties. Results are cached by content under {@code cacheDir}/root-projects.
 */
public class RootProjectBuilder {
  private final String url;
  private final String entryName;
  private final String outName;
  private final String psrvUrl;
  private final Properties props;
  private final Path cacheDir;

  public RootProjectBuilder(String url, String entryName, String outName, String psrvUrl, Properties props, Path cacheDir) {
    this.url = url;
    this.entryName = entryName;
    this.outName = outName;
    this.psrvUrl = psrvUrl;
    // The caller's properties are copied into a new object, so later changes to the caller's
    // object do not alter the key. psrvUrl is then added and overrides any caller value of that
    // name.
    this.props = new Properties();
    this.props.putAll(props);
    this.props.setProperty("psrvUrl", psrvUrl);
    this.cacheDir = cacheDir;
  }

  public Path getOrCreate() throws Exception {
    ByteArrayOutputStream propBytes = new ByteArrayOutputStream();
    props.store(propBytes, null);
    // Properties.store writes a leading date comment. Dropping that first comment line keeps the
    // text, and therefore the hash, the same for equal properties across calls.
    String text = propBytes.toString(StandardCharsets.ISO_8859_1).replaceFirst("^#.*\n", "");
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    md.update((url + "\n" + entryName + "\n" + text).getBytes(StandardCharsets.UTF_8));
    StringBuilder key = new StringBuilder();
    // Hex-encodes the 20-byte SHA-1 digest into a 40-character directory name.
    for (byte b : md.digest()) key.append(String.format("%02x", b));
    Path target = cacheDir.resolve("root-projects").resolve(key.toString()).resolve(outName);
    // The key covers only the URL, the entry name and the properties, so an existing file is
    // returned without contacting url.
    if (Files.isRegularFile(target)) {
      return target;
    }
    byte[] inner = null;
    // A url starting with "/" is resolved by plain concatenation: psrvUrl P and url "/x.zip" give
    // P + "/x.zip". Only the first entry whose name equals entryName, or ends with "/" +
    // entryName, is read.
    try (ZipInputStream zin = new ZipInputStream(new URL(url.startsWith("/") ? psrvUrl + url : url).openStream())) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (e.getName().equals(entryName) || e.getName().endsWith("/" + entryName)) {
          inner = zin.readAllBytes();
          break;
        }
      }
    }
    if (inner == null) {
      throw new IOException(entryName + " not found in " + url);
    }
    Files.createDirectories(target.getParent());
    Path tmp = Files.createTempFile(target.getParent(), outName, ".tmp");
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(inner));
       ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(tmp))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        // Any psrv.properties already in the inner archive is skipped. Otherwise the one added at
        // the end would be a duplicate entry name, which makes ZipOutputStream throw.
        if (e.getName().equals("psrv.properties")) continue;
        // Each entry is copied with a new ZipEntry that holds only the name, so the original times
        // and compression settings are not carried over.
        zout.putNextEntry(new ZipEntry(e.getName()));
        zin.transferTo(zout);
        zout.closeEntry();
      }
      zout.putNextEntry(new ZipEntry("psrv.properties"));
      // Uses ISO-8859-1, the encoding Properties.store used, so non-Latin characters stay as the
      // unicode escapes that store produced.
      zout.write(text.getBytes(StandardCharsets.ISO_8859_1));
      zout.closeEntry();
    }
    // REPLACE_EXISTING overwrites a file that another builder finished first, instead of failing.
    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    return target;
  }
}
