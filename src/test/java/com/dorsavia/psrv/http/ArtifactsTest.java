/*
 * Tests uploading and serving artifacts over HTTP: service packs, the server jar, extensions,
 * extra libraries, tool archives and ext-builder downloads. One server is shared by all tests, so
 * items uploaded in one test stay in the repository for the others. zip() builds archives in
 * memory from alternating names and contents. postBytes() and head() send raw requests, and
 * unzip() downloads a zip and maps its entries by name. Each test checks both the admin upload
 * paths and what an anonymous client can read, together with the error codes for refused input.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

public class ArtifactsTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  /** A zip of alternating entry names and contents. */
  static byte[] zip(String... entries) throws Exception {
    // Names and contents alternate, so an odd number of arguments throws; a name ending in "/"
    // with "" content gives a folder entry.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      for (int i = 0; i < entries.length; i += 2) {
        z.putNextEntry(new ZipEntry(entries[i]));
        z.write(entries[i + 1].getBytes());
      }
    }
    return b.toByteArray();
  }

  static HttpResponse<String> postBytes(WebServerRule.Client c, String path, byte[] body) throws Exception {
    // Sends the bytes through the given client's own send, so that client's login, if any,
    // applies.
    return c.send(HttpRequest.newBuilder(URI.create(server.url(path))).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
  }

  static HttpResponse<String> head(String path) throws Exception {
    // HEAD goes through an anonymous client, so these checks need no login.
    return server.client().send(HttpRequest.newBuilder(URI.create(server.url(path))).method("HEAD", HttpRequest.BodyPublishers.noBody()));
  }

  @Test
  public void servicePackAndServerJar() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // The pack holds a jvm setting, one jar under jars/ and a documentation page with explicit
    // folder entries.
    byte[] spk = zip("service-pack.xml", "<servicePack id=\"sp1\" customerId=\"c1\" version=\"1.0\"/>",
        "jvmSettings/std.xml", "<setting name=\"Std\"><args>-Xmx1g</args></setting>",
        "jars/com.acme/lib/1.0/jars/lib-1.0.jar", "jar-bytes",
        "documentations/", "", "documentations/D2/", "", "documentations/D2/1.0/", "", "documentations/D2/1.0/index.html", "<p>D2 docs</p>");
    admin.ok(postBytes(admin, "/api/repository/uploadServicePack", spk));
    assertTrue(admin.ok(admin.get("/api/repository/jvmSetting")).contains("-Xmx1g"));
    assertTrue(anon.ok(anon.get("/api/doc/distrib/D2/1.0/index.html")).contains("D2 docs"));
    // the jar reaches agents by its plain path, its Ivy path and its Maven path, with a checksum
    assertEquals("jar-bytes", anon.ok(anon.get("/jars/com.acme/lib/1.0/jars/lib-1.0.jar")));
    // The same jar under its Ivy-style path, organisation/module/revision/jars.
    assertEquals("jar-bytes", anon.ok(anon.get("/repository/com.acme/lib/1.0/jars/lib-1.0.jar")));
    // The Maven-style path splits com.acme into com/acme and drops the jars folder.
    assertEquals("jar-bytes", anon.ok(anon.get("/repository/com/acme/lib/1.0/lib-1.0.jar")));
    // A SHA-1 checksum is 40 hex characters.
    assertEquals(40, anon.ok(anon.get("/repository/com/acme/lib/1.0/lib-1.0.jar.sha1")).length());
    assertEquals(200, head("/repository/com.acme/lib/1.0/jars/lib-1.0.jar").statusCode());
    assertEquals(404, head("/repository/com.acme/lib/2.0/jars/lib-2.0.jar").statusCode());
    // An encoded ../ path in the repository route gives 404.
    assertEquals(404, anon.get("/repository/com.acme/lib/1.0/jars/..%2F..%2F..%2F..%2Fx").statusCode());
    // A path too short to name an artifact gives 404.
    assertEquals(404, anon.get("/repository/a/b").statusCode());

    // a zip without service-pack.xml first is refused, and so is a user without INSTALL
    assertEquals(500, postBytes(admin, "/api/repository/uploadServicePack", zip("jars/x.jar", "x")).statusCode());
    assertEquals(403, postBytes(anon, "/api/repository/uploadServicePack", spk).statusCode());

    // A server jar upload named psrv-7.1.jar is listed among the start script versions; a name
    // like other.jar is refused.
    admin.ok(postBytes(admin, "/api/uploadPsrvJar?fileName=psrv-7.1.jar", "server-jar".getBytes()));
    assertTrue(admin.ok(admin.get("/api/startScript/versions")).contains("psrv-7.1.jar"));
    assertEquals(500, postBytes(admin, "/api/uploadPsrvJar?fileName=other.jar", "x".getBytes()).statusCode());
  }

  @Test
  public void servicePackWithFolderEntries() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // zip tools add an entry for each folder; a documentation file may also come without its folder's entry
    byte[] spk = zip("service-pack.xml", "<servicePack id=\"sp3\" customerId=\"c1\" version=\"3.0\"/>",
        "jvmSettings/", "", "jvmSettings/big.xml", "<setting name=\"Big\"><args>-Xmx3g</args></setting>",
        "jars/", "", "jars/com.acme/lib3/", "", "jars/com.acme/lib3/3.0/jars/lib3-3.0.jar", "jar3-bytes",
        "documentations/D3/3.0/index.html", "<p>D3 docs</p>");
    admin.ok(postBytes(admin, "/api/repository/uploadServicePack", spk));
    assertTrue(admin.ok(admin.get("/api/repository/jvmSetting")).contains("-Xmx3g"));
    assertEquals("jar3-bytes", anon.ok(anon.get("/jars/com.acme/lib3/3.0/jars/lib3-3.0.jar")));
    assertTrue(anon.ok(anon.get("/api/doc/distrib/D3/3.0/index.html")).contains("D3 docs"));
  }

  @Test
  public void extensionsAndExtraLibs() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // The extension zip holds its descriptor, module files under ext/algos and the module's jar
    // under jars/.
    byte[] ext = zip("ext/algos/ext.xml", "<extension id=\"algos\" version=\"2.0\"/>",
        "ext/algos/module.xml", "<module org=\"com.acme\" name=\"algo\" rev=\"2.0\"/>", "ext/algos/computedDeps.xml", "<deps/>",
        "jars/com.acme/algo/2.0/jars/algo-2.0.jar", "algo-jar");
    admin.ok(postBytes(admin, "/api/uploadExtension?fileName=algos-2.0.zip", ext));
    assertTrue(admin.ok(admin.get("/api/env/ext")).contains("algos"));
    assertTrue(admin.ok(admin.get("/api/env/ext/algos")).contains("2.0"));
    assertEquals("algo-jar", anon.ok(anon.get("/repository/com.acme/algo/2.0/jars/algo-2.0.jar")));
    // The same content uploaded under a .jar name is refused.
    assertEquals(500, postBytes(admin, "/api/uploadExtension?fileName=algos.jar", ext).statusCode());
    admin.ok(admin.method("DELETE", "/api/env/ext/algos", ""));
    // After the delete, asking for the extension gives 500.
    assertEquals(500, admin.get("/api/env/ext/algos").statusCode());

    File lib = new File(server.srv.extraLibMgr.getDir(), "extra.jar");
    lib.getParentFile().mkdirs();
    Files.write(lib.toPath(), "extra".getBytes());
    assertEquals("extra", anon.ok(anon.get("/extraLibs/extra.jar")));
    // a library replaced by an older build, its time kept, is hashed again for the launchers
    Map<String, String> sums = new java.util.HashMap<>();
    // getInfo reports the classpath and a map of file name to SHA-1; putAll keeps the latest hash
    // for each name.
    server.srv.extraLibMgr.getInfo((classpath, sha) -> sums.putAll(sha));
    Files.write(lib.toPath(), "older".getBytes());
    // The file's time is moved back a minute, so the new hash cannot come from a newer timestamp;
    // the expected value is the SHA-1 of "older".
    lib.setLastModified(lib.lastModified() - 60_000);
    server.srv.extraLibMgr.getInfo((classpath, sha) -> sums.putAll(sha));
    assertEquals(com.dorsavia.launchutils.CheckSumUtil.computeSHA1("older"), sums.get("extra.jar"));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void toolArchives() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // The version and system are read from the archive name: jdk11.0.12 gives 11.0.12 and
    // linux_x64 gives linux-x64.
    String name = "zulu11.50.19-ca-jdk11.0.12-linux_x64.zip";
    List<Map<String, Object>> list = Json.MAP.readValue(admin.ok(postBytes(admin, "/api/tools/uploadArchive?name=" + name, "jdk-zip".getBytes())), List.class);
    assertEquals(1, list.size());
    assertEquals("linux-x64", list.get(0).get("system"));
    assertEquals("11.0.12", list.get(0).get("version"));
    assertEquals("11.0.12", anon.ok(anon.get("/api/tools/archive/latestVersion/jdk?system=linux-x64")));
    HttpResponse<String> r = anon.get("/api/tools/archive/jdk?system=linux-x64");
    assertEquals("jdk-zip", anon.ok(r));
    // The download is offered under the name it was uploaded with.
    assertEquals(name, r.headers().firstValue("content-disposition").get().replaceAll(".*filename=\"(.*)\"", "$1"));
    // No archive for 17.0.1 was uploaded, so asking for it gives 404.
    assertEquals(404, anon.get("/api/tools/archive/jdk?system=linux-x64&version=17.0.1").statusCode());
    // A name with no version or system to read is refused.
    assertEquals(500, postBytes(admin, "/api/tools/uploadArchive?name=openjdk.zip", "x".getBytes()).statusCode());
    assertEquals(403, postBytes(anon, "/api/tools/uploadArchive?name=" + name, "x".getBytes()).statusCode());

    // Deleting the only archive returns the remaining list, which is empty.
    assertEquals("[]", admin.ok(admin.method("DELETE", "/api/tools/archive", Json.MAP.writeValueAsString(list.get(0)))));
    assertEquals(404, anon.get("/api/tools/archive/jdk?system=linux-x64").statusCode());
  }

  /** The entries of a zip the server sends, by name. */
  static Map<String, String> unzip(String path) throws Exception {
    // Reads the body as bytes, since the zip would be corrupted as text, and fails unless the
    // status is 200.
    HttpResponse<byte[]> r = server.client().http.send(HttpRequest.newBuilder(URI.create(server.url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, r.statusCode());
    Map<String, String> res = new java.util.HashMap<>();
    try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(r.body()))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) res.put(e.getName(), new String(z.readAllBytes()));
    }
    return res;
  }

  @Test
  public void extBuilderDownloads() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // a module whose "dist" conf holds the ext-builder zip, in package ALGO_SERVER of an installed distribution
    File repo = new File(server.home, "fake-modules-ivy"), dir = new File(repo, "com.acme/ext-builder/1.0");
    new File(dir, "zips").mkdirs();
    new File(dir, "jars").mkdirs();
    Files.writeString(new File(dir, "ivy-1.0.xml").toPath(), "<ivy-module version=\"2.0\"><info organisation=\"com.acme\" module=\"ext-builder\" revision=\"1.0\"/>"
        + "<configurations><conf name=\"default\"/><conf name=\"dist\"/></configurations><publications><artifact name=\"ext-builder\" type=\"jar\" ext=\"jar\" conf=\"default\"/>"
        + "<artifact name=\"ext-builder\" type=\"zip\" ext=\"zip\" conf=\"dist\"/></publications></ivy-module>");
    // The module declares dist as an extra conf, so the zip artifact of that conf is installed
    // with it.
    Files.write(new File(dir, "jars/ext-builder-1.0.jar").toPath(), zip("META-INF/module.xml", "<module org=\"com.acme\" name=\"ext-builder\" extraConfs=\"dist\"/>"));
    // The outer zip holds two inner project zips, root and ext-root; each has build.gradle set to
    // its own name and a psrv.properties of "old".
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(new File(dir, "zips/ext-builder-1.0.zip").toPath()))) {
      for (String n : new String[] {"root", "ext-root"}) {
        z.putNextEntry(new ZipEntry("ext-builder/" + n + ".zip"));
        z.write(zip("build.gradle", n, "psrv.properties", "old"));
      }
    }
    // Installs the module into package ALGO_SERVER of a distribution named algo; the inner zips
    // are later served as algo-root.zip and ext-root.zip.
    server.installModuleFromDistribution(repo, "ext-builder", "ALGO_SERVER", "{\"name\":\"Algo\",\"type\":\"JAVA_TEMPLATE\",\"mainClass\":\"a.Main\"}", "algo", false);

    // the zip is served from the server's jars, or from the path given
    HttpResponse<String> r = anon.get("/api/download/ext-builder.zip");
    assertEquals(302, r.statusCode());
    String loc = r.headers().firstValue("location").get();
    // The redirect points at the zip in the server's jars, under the module's Ivy path.
    assertEquals("/jars/com.acme/ext-builder/1.0/zips/ext-builder-1.0.zip", loc);
    assertEquals(200, anon.get(loc).statusCode());
    // extBuilderFullPath replaces the redirect target with the given path.
    assertEquals("/x/y.zip", anon.get("/api/download/ext-builder.zip?extBuilderFullPath=/x/y.zip").headers().firstValue("location").get());

    // root projects: the inner zip, with psrv.properties from the server URL and the extbuilder.* settings
    String psrv = "psrvUrl=http\\://127.0.0.1\\:" + server.opt.getHttpPort();
    Map<String, String> algo = unzip("/api/download/algo-root.zip");
    assertEquals("root", algo.get("build.gradle"));
    // By default the served psrv.properties replaces "old", says redirectDownload=false and names
    // no Gradle version.
    assertTrue(algo.get("psrv.properties"), algo.get("psrv.properties").contains(psrv) && algo.get("psrv.properties").contains("extbuilder.redirectDownload=false")
        && !algo.get("psrv.properties").contains("gradleVersion"));
    // Changing the extbuilder settings affects later downloads of both root zips.
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"extbuilder.overrideVersion\":true,\"extbuilder.gradleVersion\":\"7.6\",\"extbuilder.redirectDownload\":true}"));
    Map<String, String> ext = unzip("/api/download/ext-root.zip");
    assertEquals("ext-root", ext.get("build.gradle"));
    assertTrue(ext.get("psrv.properties"), ext.get("psrv.properties").contains("extbuilder.gradleVersion=7.6") && ext.get("psrv.properties").contains("extbuilder.redirectDownload=true"));
    // The algo root zip picks up the Gradle version just set as well.
    assertTrue(unzip("/api/download/algo-root.zip").get("psrv.properties").contains("extbuilder.gradleVersion=7.6"));
    // Uninstalls the distribution so the shared server does not keep it for other tests.
    admin.ok(admin.post("/api/repository/distribution/algo/uninstall", ""));
  }
}
