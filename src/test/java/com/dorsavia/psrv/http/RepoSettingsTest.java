/*
 * Tests the repository settings API on one server run in dev mode. The four tests cover JVM
 * settings plugged into processes, Ivy resolver ordering and state, and modules resolved from a
 * file system Ivy repository and used in a package clone. A final long flow runs through packages,
 * distributions, customers, Ivy browsing, module rescans and pruning. Several tests build a small
 * Ivy repository under the server's home: an ivy-<rev>.xml descriptor, a jar holding
 * META-INF/module.xml, and a filesystem resolver whose patterns point at them. Three of the four
 * tests end by checking that an anonymous request gets 403.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class RepoSettingsTest {
  static { System.setProperty("psrv.devMode", "true"); } // the server then serves DebugHandler's /api/debug/ivyResolver

  /**
   * Static initializers run in textual order, so the property above is set before this rule is
   * created and the server starts in dev mode.
   */
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  /**
   * Clears the property once the class is done, so servers started later in the same JVM do not
   * run in dev mode.
   */
  @org.junit.AfterClass
  public static void noDevMode() {
    System.clearProperty("psrv.devMode");
  }

  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  @Test
  public void jvmSettings() throws Exception {
    WebServerRule.Client admin = server.admin();
    // The host is created first because the process names it through hostId j1.
    admin.ok(admin.post("/api/env/host", "{\"id\":\"j1\",\"name\":\"loop\"}"));
    String pid = (String) map(admin.ok(admin.post("/api/env/process",
        "{\"name\":\"Jvm\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"j1\",\"mainClass\":\"demo.Main\"}"))).get("id");
    // a default setting is plugged into the existing processes at once
    String g1 = (String) map(admin.ok(admin.post("/api/repository/jvmSetting", "{\"name\":\"G1\",\"args\":\"-XX:+UseG1GC\",\"applyByDefault\":true}"))).get("id");
    // A process's jvmSettings field holds the ids of the settings plugged into it, here just G1's.
    assertEquals(g1, admin.json("/api/env/process/" + pid).get("jvmSettings"));
    admin.ok(admin.post("/api/repository/jvmSetting/" + g1 + "/unplug", ""));
    // Unplugging leaves an empty string and commits "Unplugging setting <id>" to the environment
    // history, which limit=1 shows as the newest commit.
    assertEquals("", admin.json("/api/env/process/" + pid).get("jvmSettings"));
    assertTrue(admin.ok(admin.get("/api/history/env/commits?limit=1")).contains("Unplugging setting " + g1));
    admin.ok(admin.post("/api/repository/jvmSetting/" + g1 + "/applyAll", ""));
    assertEquals(g1, admin.json("/api/env/process/" + pid).get("jvmSettings"));

    // one that is not a default reaches the processes only when it becomes one
    String big = (String) map(admin.ok(admin.post("/api/repository/jvmSetting", "{\"name\":\"Big\",\"args\":\"-Xmx8g\"}"))).get("id");
    // String.valueOf turns a missing value into the text null, so contains works even when no
    // setting is plugged in.
    assertFalse(String.valueOf(admin.json("/api/env/process/" + pid).get("jvmSettings")).contains(big));
    // Updating with applyByDefault true changes the args and also plugs the setting into the
    // existing process, as the next line checks.
    assertEquals("-Xmx16g", map(admin.ok(admin.post("/api/repository/jvmSetting/" + big, "{\"name\":\"Big\",\"args\":\"-Xmx16g\",\"applyByDefault\":true}"))).get("args"));
    assertTrue(String.valueOf(admin.json("/api/env/process/" + pid).get("jvmSettings")).contains(big));

    admin.ok(admin.method("DELETE", "/api/repository/jvmSetting/" + g1, ""));
    // Deleting G1 unplugs it too, so only Big's id is left on the process.
    assertEquals(big, admin.json("/api/env/process/" + pid).get("jvmSettings"));
    assertFalse(admin.ok(admin.get("/api/repository/jvmSetting")).contains("G1"));
    assertEquals(403, server.client().post("/api/repository/jvmSetting", "{}").statusCode());
  }

  /**
   * Collects resolver ids in the order the list endpoint returns them, so the tests can compare
   * positions.
   */
  private static List<Object> ids(WebServerRule.Client c) throws Exception {
    List<Object> ids = new java.util.ArrayList<>();
    for (Object o : Json.MAP.readValue(c.ok(c.get("/api/repository/ivyResolver")), List.class)) ids.add(((Map<?, ?>) o).get("id"));
    return ids;
  }

  @Test
  public void ivyResolvers() throws Exception {
    WebServerRule.Client admin = server.admin();
    String xml = "<filesystem name=\"local\"><artifact pattern=\"/tmp/ivy/[module]/[artifact].[ext]\"/></filesystem>";
    Map<?, ?> b = map(admin.ok(admin.post("/api/repository/ivyResolver",
        Json.MAP.writeValueAsString(Map.of("id", "b", "name", "Second", "position", 2, "xmlSource", xml)))));
    assertEquals("b", b.get("id"));
    // Resolver a, with position 1, is added after b, with position 2, yet is listed before it, so
    // the order follows position rather than creation.
    admin.ok(admin.post("/api/repository/ivyResolver", "{\"id\":\"a\",\"name\":\"First\",\"position\":1,\"xmlSource\":\"<url name='u'/>\"}"));
    List<Object> ids = ids(admin);
    assertTrue(ids.toString(), ids.indexOf("a") >= 0 && ids.indexOf("a") < ids.indexOf("b"));
    // Reads b's stored file straight from the server's repository to confirm the XML source was
    // written as posted.
    String file = new String(java.nio.file.Files.readAllBytes(server.srv.getRepository().getIvyResolvers().getById("b").getFile().toPath()));
    assertTrue(file, file.contains("<filesystem name=\"local\">"));

    // Disabling changes both the option that isResolverEnabled reads and the active resolver list;
    // enabling restores the option.
    admin.ok(admin.post("/api/repository/ivyResolver/b/disable", ""));
    assertFalse(server.opt.isResolverEnabled("b"));
    assertFalse(server.srv.getRepository().getIvyResolvers().getActiveResolvers().stream().anyMatch(r -> r.getId().equals("b")));
    admin.ok(admin.post("/api/repository/ivyResolver/b/enable", ""));
    assertTrue(server.opt.isResolverEnabled("b"));

    // the update keeps the resolver's id, though the posted config has none
    assertEquals("b", map(admin.ok(admin.post("/api/repository/ivyResolver/b", Json.MAP.writeValueAsString(Map.of("name", "Renamed", "position", 0, "xmlSource", xml))))).get("id"));
    ids = ids(admin);
    // With position 0 against a's 1, b now comes first.
    assertTrue(ids.toString(), ids.indexOf("b") < ids.indexOf("a"));
    assertEquals("Renamed", server.srv.getRepository().getIvyResolvers().getById("b").getName());
    admin.ok(admin.method("DELETE", "/api/repository/ivyResolver/b", ""));
    admin.ok(admin.method("DELETE", "/api/repository/ivyResolver/a", ""));
    assertFalse(admin.ok(admin.get("/api/repository/ivyResolver")).contains("Renamed"));
    // The repository history keeps the commit that added b even after b is deleted.
    assertTrue(admin.ok(admin.get("/api/history/repo/commits")).contains("Adding Ivy resolver b"));
    assertEquals(403, server.client().post("/api/repository/ivyResolver/a/disable", "").statusCode());
  }

  @Test
  public void modules() throws Exception {
    WebServerRule.Client admin = server.admin();
    // Same layout as the other tests: com.acme/fxmod/1.2/ with ivy-1.2.xml and jars/fxmod-1.2.jar,
    // found through the patterns built below.
    java.io.File ivyRepo = new java.io.File(server.home, "ivyrepo"), dir = new java.io.File(ivyRepo, "com.acme/fxmod/1.2");
    new java.io.File(dir, "jars").mkdirs();
    java.nio.file.Files.write(new java.io.File(dir, "ivy-1.2.xml").toPath(), ("<ivy-module version=\"2.0\"><info organisation=\"com.acme\" module=\"fxmod\" revision=\"1.2\"/>"
        + "<publications><artifact name=\"fxmod\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>").getBytes());
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new java.io.File(dir, "jars/fxmod-1.2.jar")))) {
      z.putNextEntry(new java.util.zip.ZipEntry("META-INF/module.xml"));
      // The category attribute in module.xml becomes the module's category, checked as pricing
      // below.
      z.write("<module org=\"com.acme\" name=\"fxmod\" category=\"pricing\"/>".getBytes());
    }
    String root = ivyRepo.getAbsolutePath() + "/[organisation]/[module]/[revision]/";
    String xml = "<filesystem name=\"${name}\"><ivy pattern=\"" + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>";
    admin.ok(admin.post("/api/repository/ivyResolver", Json.MAP.writeValueAsString(Map.of("id", "fs", "name", "fs", "xmlSource", xml))));
    // Adding a module returns a list of the modules added; the first entry carries the resolved
    // latestRev and category.
    List<?> added = Json.MAP.readValue(admin.ok(admin.post("/api/repository/module", "{\"org\":\"com.acme\",\"name\":\"fxmod\"}")), List.class);
    Map<?, ?> mod = (Map<?, ?>) added.get(0);
    assertEquals("1.2", mod.get("latestRev"));
    assertEquals("pricing", mod.get("category"));
    assertEquals("[{\"name\":\"com.acme\"}]", admin.ok(admin.get("/api/repository/modules/organisation")));
    assertTrue(admin.ok(admin.get("/api/repository/module/organisation/com.acme/module")).contains("fxmod"));
    assertEquals("1.2", ((Map<?, ?>) Json.MAP.readValue(admin.ok(admin.get("/api/repository/module/organisation/com.acme/fxmod/revision")), List.class).get(0)).get("rev"));
    // A versioned id needs org:name:rev; leaving out the revision gives 500.
    assertEquals(true, admin.json("/api/repository/module/versioned/com.acme:fxmod:1.2").get("resolved"));
    assertEquals(500, admin.get("/api/repository/module/versioned/com.acme:fxmod").statusCode());

    // a package clone holding an instance of the module, with its config edited as XML
    String cid = String.valueOf(map(admin.ok(admin.post("/api/workspace/package?id=fxpkg", ""))).get("id"));
    String base = "/api/workspace/packageClone/" + cid + "/instance";
    String iid = (String) map(admin.ok(admin.post(base, "{\"module\":{\"org\":\"com.acme\",\"name\":\"fxmod\",\"rev\":\"1.2\"}}"))).get("id");
    // The server derives the instance id from the module name, prefixed fxmod-.
    assertTrue(iid, iid.startsWith("fxmod-"));
    admin.ok(admin.post(base + "/" + iid + "/config/xml", "{\"data\":\"<config><feed>reuters</feed></config>\"}"));
    assertTrue(admin.ok(admin.get(base + "/" + iid + "/config/xml")).contains("reuters"));
    assertEquals("reuters", admin.json(base + "/" + iid + "/config").get("feed"));
    Map<?, ?> pub = map(admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/publish", "{\"version\":\"1.0\"}")));
    assertTrue(pub.toString(), pub.toString().contains(iid));
    admin.ok(admin.method("DELETE", "/api/repository/package/fxpkg", ""));

    assertEquals("risk", map(admin.ok(admin.post("/api/repository/module/com.acme:fxmod/category", "{\"category\":\"risk\"}"))).get("category"));
    // A module id without its org part is answered with 500.
    assertEquals(500, admin.post("/api/repository/module/fxmod/category", "{\"category\":\"x\"}").statusCode());
    admin.ok(admin.method("DELETE", "/api/repository/module/com.acme:fxmod", ""));
    assertEquals("[]", admin.ok(admin.get("/api/repository/module")));
    admin.ok(admin.method("DELETE", "/api/repository/ivyResolver/fs", ""));
    assertEquals(403, server.client().post("/api/repository/module", "{}").statusCode());
  }

  /** Revision rev of com.beta:quote in a file system Ivy repository, its jar holding module.xml and schema.xml; returns the resolver XML. */
  private static String quoteRev(String rev) throws Exception {
    // Each revision gets its own directory in the shared ivybeta repository, and the resolver XML
    // returned does not depend on rev, so the resolver added for 1.0 also finds revisions written
    // by later calls.
    java.io.File repo = new java.io.File(server.home, "ivybeta"), dir = new java.io.File(repo, "com.beta/quote/" + rev);
    new java.io.File(dir, "jars").mkdirs();
    java.nio.file.Files.write(new java.io.File(dir, "ivy-" + rev + ".xml").toPath(), ("<ivy-module version=\"2.0\"><info organisation=\"com.beta\" module=\"quote\" revision=\""
        + rev + "\"/><publications><artifact name=\"quote\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>").getBytes());
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new java.io.File(dir, "jars/quote-" + rev + ".jar")))) {
      z.putNextEntry(new java.util.zip.ZipEntry("META-INF/module.xml"));
      z.write("<module org=\"com.beta\" name=\"quote\"/>".getBytes());
      z.putNextEntry(new java.util.zip.ZipEntry("META-INF/schema.xml"));
      // The schema property name carries the revision, for example feed1.2 for rev 1.2, so a
      // schema lookup shows which revision's jar was read.
      z.write(("<schema name=\"quote\"><property name=\"feed" + rev + "\" type=\"string\"/></schema>").getBytes());
    }
    String root = repo.getAbsolutePath() + "/[organisation]/[module]/[revision]/";
    return "<filesystem name=\"${name}\"><ivy pattern=\"" + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>";
  }

  @SuppressWarnings("unchecked")
  @Test
  public void releaseChangesIvyBrowsingAndPrune() throws Exception {
    // anon is used only for calls that need no login and for the 403 check.
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // a package with an environment schema, installed by the older route
    admin.ok(admin.post("/api/env/host", "{\"id\":\"q1\",\"name\":\"loop\"}"));
    String cid = String.valueOf(map(admin.ok(admin.post("/api/workspace/package?id=quotes", ""))).get("id"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/process", "{\"name\":\"Quotes\",\"type\":\"JAVA_TEMPLATE\",\"mainClass\":\"demo.Main\"}"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/envSchema", "{\"properties\":[{\"name\":\"region\",\"type\":\"STRING\"}]}"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/publish", "{\"version\":\"1.0\",\"releaseNotes\":\"first\"}"));
    // lastCommitters answers with a packageToUser map keyed by package id, and each entry carries
    // the release notes and the commit.
    Map<?, ?> last = (Map<?, ?>) ((Map<?, ?>) map(admin.ok(admin.post("/api/repository/packages/lastCommitters", "{\"packageIds\":[\"quotes\"]}"))).get("packageToUser")).get("quotes");
    assertEquals("first", last.get("releaseNotes"));
    assertEquals("Publish package quotes 1.0", ((Map<?, ?>) last.get("commit")).get("message"));
    // Cloning version 1.0 with hostId q1 places the package's processes on that host and brings in
    // the package's environment schema.
    assertEquals("q1", ((Map<?, ?>) ((List<?>) map(admin.ok(admin.post("/api/versionedPackage/quotes/1.0/clone", "{\"hostId\":\"q1\"}"))).get("processes")).get(0)).get("hostId"));
    assertTrue(admin.ok(admin.get("/api/env/schema")).contains("\"name\":\"region\""));
    admin.ok(admin.post("/api/repository/package/quotes/uninstall", ""));

    // distribution qd: 1.0.0 empty, 1.0.1 with the package; installed, with one process kept on 1.0.0
    String did = String.valueOf(map(admin.ok(admin.post("/api/workspace/distribClone?id=qd", ""))).get("id"));
    admin.ok(admin.post("/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"1.0.0\"}"));
    did = String.valueOf(map(admin.ok(admin.post("/api/repository/distribution/qd/edit?version=1.0.0", ""))).get("id"));
    // The rule adds package quotes 1.0, installed by default, to what is published as 1.0.1.
    admin.ok(admin.post("/api/workspace/distribClone/" + did, "{\"name\":\"qd\",\"distributionId\":\"qd\",\"packageRule\":[{\"packageId\":\"quotes\",\"version\":\"1.0\",\"installedByDefault\":true}]}"));
    admin.ok(admin.post("/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"1.0.1\"}"));
    assertTrue(admin.ok(admin.get("/api/repository/distNotes/qd/1.0.1")).contains("\"packageId\":\"quotes\""));
    // Installing 1.0.1 with its default packages creates process QUOTES, which the next lines
    // read.
    admin.ok(admin.post("/api/repository/distribution/qd/install2", "{\"version\":\"1.0.1\",\"installDefaultPackages\":true}"));
    Map<String, Object> ps = (Map<String, Object>) map(admin.ok(admin.get("/api/env/process/QUOTES")));
    // The process is read, set to distribution version 1.0.0 and posted back, so it runs an older
    // release than the one installed and secondaryDistribs lists 1.0.0.
    ps.put("distributionVersion", "1.0.0");
    admin.ok(admin.post("/api/env/process/QUOTES", Json.MAP.writeValueAsString(ps)));
    assertEquals("1.0.0", ((Map<?, ?>) Json.MAP.readValue(admin.ok(admin.get("/api/env/secondaryDistribs")), List.class).get(0)).get("version"));

    // a customer taking the package in both releases: its changes, and release notes stored in its release
    admin.ok(admin.post("/api/repository/customer", "{\"id\":\"qc\"}"));
    admin.ok(admin.post("/api/repository/customer/qc", "{\"id\":\"qc\",\"distributionId\":\"qd\"}"));
    admin.ok(admin.post("/api/repository/customer/addRemovePackages", "{\"customerIds\":[\"qc\"],\"addedPackageIds\":[\"quotes\"],\"removedPackageIds\":[]}"));
    // Releases are made in version order, so 1.0.1's previous version is 1.0.0 and quotes counts
    // as new.
    for (String v : new String[]{"1.0.0", "1.0.1"}) admin.ok(admin.post("/api/repository/customer/qc/release/qd/" + v, "{}"));
    // The trailing null, like undefined further down, is sent as a literal path segment.
    Map<?, ?> changes = map(admin.ok(admin.get("/api/customerDistribChanges/qc/qd/1.0.1/null")));
    assertEquals("1.0.0", changes.get("previousVersion"));
    assertEquals(List.of("quotes"), changes.get("newPackages"));
    admin.ok(admin.post("/api/customerDistribReleaseNotes/qc/qd/1.0.1/undefined", ""));
    assertTrue(admin.ok(admin.get("/api/repository/customer/qc")).contains("\"newPackages\":[\"quotes\"]"));
    // With no project URL known for the org, the reply is still a success but carries an error
    // field.
    assertEquals("Project URL not found", map(admin.ok(admin.get("/api/orgChanges/com.beta/1.1/1.0"))).get("error"));

    // the Ivy repository as the module picker browses it, then the module's rescans and schemas
    admin.ok(admin.post("/api/repository/ivyResolver", Json.MAP.writeValueAsString(Map.of("id", "beta", "name", "beta", "xmlSource", quoteRev("1.0")))));
    // This debug route is served only in dev mode, answers without login, and shows the resolver's
    // patterns.
    assertTrue(anon.ok(anon.get("/api/debug/ivyResolver")).contains("ivybeta/[organisation]"));
    assertTrue(admin.ok(admin.get("/api/repo/organisation")).contains("{\"name\":\"com.beta\"}"));
    assertEquals("[{\"name\":\"quote\"}]", admin.ok(admin.get("/api/repo/organisation/com.beta/module")));
    // refresh=true scans the Ivy repository and finds 1.0, while a plain request returns an empty
    // list until the module is added to the repository.
    assertEquals("[{\"rev\":\"1.0\"}]", admin.ok(admin.get("/api/repo/organisation/com.beta/quote/revision?refresh=true")));
    assertEquals("[]", admin.ok(admin.get("/api/repo/organisation/com.beta/quote/revision")));
    admin.ok(admin.post("/api/repository/module", "{\"org\":\"com.beta\",\"name\":\"quote\"}"));
    assertEquals("[{\"rev\":\"1.0\"}]", admin.ok(admin.get("/api/repo/organisation/com.beta/quote/revision")));
    assertTrue(admin.ok(admin.get("/api/repository/module/schema/com.beta/quote/1.0")).contains("\"name\":\"feed1.0\""));
    quoteRev("1.1");
    // After 1.1 is written, rescanning this one module raises latestRev to 1.1; after 1.2,
    // rescanning every module raises it to 1.2.
    assertEquals("1.1", map(admin.ok(admin.post("/api/repository/module/rescan/com.beta/quote", ""))).get("latestRev"));
    quoteRev("1.2");
    assertTrue(admin.ok(admin.post("/api/repository/module/rescan", "")).contains("\"latestRev\":\"1.2\""));
    assertTrue(admin.ok(admin.get("/api/repository/module/schema/com.beta/quote/1.2")).contains("\"name\":\"feed1.2\""));
    assertEquals(403, anon.post("/api/repository/module/rescan", "").statusCode());

    // no package uses these versions: pruning deletes them and their cached jars
    assertEquals(200, anon.get("/jars/com.beta/quote/1.2/jars/quote-1.2.jar").statusCode());
    // force, together with the onlyModules and onlyJars flags, makes pruning drop the module
    // revisions and their cached jars.
    admin.ok(admin.post("/api/pruneRepo", "{\"onlyModules\":true,\"onlyJars\":true,\"force\":true}"));
    assertEquals("[]", admin.ok(admin.get("/api/repository/module/organisation/com.beta/quote/revision")));
    assertEquals(404, anon.get("/jars/com.beta/quote/1.2/jars/quote-1.2.jar").statusCode());
    admin.ok(admin.method("DELETE", "/api/repository/module/com.beta:quote", ""));
    admin.ok(admin.method("DELETE", "/api/repository/ivyResolver/beta", ""));
  }
}
