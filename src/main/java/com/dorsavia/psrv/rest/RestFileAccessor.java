/*
 * Implements FileManager for one remote resource whose base URL is fixed at construction. Every
 * file call appends a suffix such as /files or /file/<path> to that base URL and sends it through
 * the RestTool, except open, which reads the URL directly. Listing turns each reply map into a
 * FileDescImpl, reads return raw bytes, and hasFile checks for a file by fetching it. Several
 * lookups, such as getPath, getSHA1, getDesc and getRoot, return null.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.FileDesc;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.fs.FileDescImpl;
import com.dorsavia.psrv.util.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class RestFileAccessor implements FileManager {

  private final RestTool rest;
  /**
   * Base URL of the resource, to which every path below is appended unchanged.
   */
  private final String url;

  public RestFileAccessor(RestTool rest, String url) {
    this.rest = rest;
    this.url = url;
  }

  @Override public Collection<FileDesc> listFiles(boolean includeInherited) {
    try {
      return rest.getList(url + "/files").stream()
        .map(o -> {
          Map m = (Map) o;
          // inherited is true only when the reply holds the exact string "true"; a Boolean true or
          // any other value gives false.
          return new FileDescImpl((String) m.get("path"), "true".equals(m.get("inherited")));
        }).collect(Collectors.toList());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override public Path getPath(String file) {
    return null;
  }

  @Override public byte[] getFile(String path, boolean autoDecompress) {
    // The flag goes in the query; for example, path a/b.txt with false requests
    // <url>/file/a/b.txt?autoDecompress=false.
    return rest.getBytes(url + "/file/" + path + "?autoDecompress=" + autoDecompress);
  }

  @Override public String getSHA1(String file) {
    return null;
  }

  @Override public FileDesc getDesc(String path) {
    return null;
  }

  @Override public void updateFile(String path, byte[] data, boolean autoCompress) {
    // Only the upload name is URL-encoded, as UTF-8, and autoCompress is not sent.
    rest.uploadBinary(url + Urls.FILE_UPLOAD + "?name=" + URLEncoder.encode(path, StandardCharsets.UTF_8), new ByteArrayInputStream(data));
  }

  @Override public void renameFile(String path, String name) {
    rest.post(url + Urls.FILE_RENAME(path), Maps.mapify("name", name));
  }

  @Override public InputStream open(String path) throws Exception {
    // Bypasses the RestTool and opens the URL directly; new URL needs an absolute URL with a
    // protocol and otherwise throws MalformedURLException.
    return new URL(url + "/file/" + path).openStream();
  }

  @Override public File getRoot() {
    return null;
  }

  @Override public void deleteFile(String path) {
    throw new IllegalStateException("TODO");
  }

  @Override public boolean hasFile(String path) {
    // Checks by downloading the whole file: any exception from getFile, not only a missing file,
    // gives false, and the bytes that were read are discarded.
    try {
      getFile(path, false);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

}
