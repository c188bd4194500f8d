/*
 * Drives the repository HTTP API end to end against one web server that every test in the class
 * shares. Packages are published through workspace clones and distributions are built from them.
 * The tests then check installs, tickets, change requests, releases, customers and exports through
 * the JSON answers and the history endpoints. The helpers build JSON bodies by string
 * concatenation and post them in the order the workflow needs: create a clone, edit it, publish
 * it. Since the server and its repository outlive each test, each test uses its own package and
 * distribution ids so their data does not collide.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jgit.api.Git;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

public class RepoWorkflowTest {
  /**
   * Being a class rule, one server is started for all tests of the class and its repository,
   * environment and installed distribution carry over from one test to the next, in no fixed
   * order.
   */
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  /**
   * Parses a response body into an untyped map. Tests read fields from it with get and compare
   * them or their toString.
   */
  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  /** Publishes a package with one Java process template through a workspace clone. */
  private static void publishPackage(WebServerRule.Client admin, String id, String version) throws Exception {
    // The response to the clone creation carries the clone id, which the next two calls use in
    // their paths. The id and version are pasted into JSON unescaped, so they must not contain
    // quotes or backslashes.
    String cid = String.valueOf(map(admin.ok(admin.post("/api/workspace/package?id=" + id, ""))).get("id"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/process", "{\"name\":\"" + id + "Svc\",\"type\":\"JAVA_TEMPLATE\",\"mainClass\":\"demo.Main\"}"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/publish", "{\"version\":\"" + version + "\",\"releaseNotes\":\"notes " + version + "\"}"));
  }

  /** Publishes a distribution holding the given package, through a distribution clone. */
  private static Map<?, ?> publishDistrib(WebServerRule.Client admin, String id, String pkg, String pkgVersion, String version) throws Exception {
    // A null release leaves the release field out of the body, so the server chooses the release
    // itself. For example, build 1.0.0 lands in release 1.0, as the distribution test asserts.
    return publishDistrib(admin, id, null, pkg, pkgVersion, version);
  }

  /** With a release name, the build is published into that release. */
  private static Map<?, ?> publishDistrib(WebServerRule.Client admin, String id, String release, String pkg, String pkgVersion, String version) throws Exception {
    String did = String.valueOf(map(admin.ok(admin.post("/api/workspace/distribClone?id=" + id, ""))).get("id"));
    // With a release, the inserted text closes the distributionId string and opens a release
    // field. For id qms and release 3.0-beta this gives
    // "distributionId":"qms","release":"3.0-beta","packageRule":... The single rule marks the
    // package as installed by default.
    admin.ok(admin.post("/api/workspace/distribClone/" + did, "{\"name\":\"" + id + "\",\"distributionId\":\"" + id
        + (release == null ? "" : "\",\"release\":\"" + release) + "\",\"packageRule\":[{\"packageId\":\"" + pkg + "\",\"version\":\"" + pkgVersion + "\",\"installedByDefault\":true}]}"));
    // Returns the published build as a map, including the release it was placed in.
    return map(admin.ok(admin.post("/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"" + version + "\",\"releaseNotes\":\"r\"}")));
  }

  private static List<String> zipNames(WebServerRule.Client c, String path) throws Exception {
    // Sent raw with a byte-array body handler because the export is a binary zip. On a non-200
    // status, the body decoded as text becomes the failure message.
    HttpResponse<byte[]> r = c.http.send(HttpRequest.newBuilder(URI.create(server.url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(new String(r.body()), 200, r.statusCode());
    List<String> names = new ArrayList<>();
    try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
      // Names come in the order the entries are stored, which lets callers check that
      // service-pack.xml is the first entry.
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
    }
    return names;
  }

  @Test
  public void packagesInstallAndUninstall() throws Exception {
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}"));
    publishPackage(admin, "pricing", "1.0");
    // Publishing consumes the package clone, so the workspace list is empty again afterwards.
    assertTrue(admin.ok(admin.get("/api/workspace/packageClone")).equals("[]"));
    Map<String, Object> repo = admin.json("/api/repository");
    assertTrue(repo.get("packages").toString().contains("pricing"));
    assertEquals("notes 1.0", admin.json("/api/repository/package/pricing/1.0").get("releaseNotes"));

    // a second version through an edit of the published one
    Map<?, ?> edit = map(admin.ok(admin.post("/api/repository/package/pricing/edit", "{\"version\":\"1.0\"}")));
    // Editing a published version opens a new clone from it. Publishing that clone as 1.1 adds a
    // version and leaves 1.0 in place.
    admin.ok(admin.post("/api/workspace/packageClone/" + edit.get("id") + "/publish", "{\"version\":\"1.1\",\"releaseNotes\":\"second\"}"));
    assertEquals("1.1", admin.json("/api/repository/package/pricing").get("latestVersion"));

    // A preview lists the processes an install would create without creating any, as the empty
    // process list checked next shows.
    Map<?, ?> preview = map(admin.ok(admin.post("/api/repository/package/pricing/1.0/previewInstall", "{}")));
    assertTrue(preview.toString().contains("pricingSvc"));
    assertTrue(admin.ok(admin.get("/api/env/process")).equals("[]"));
    // The version "latest" resolves to 1.1 here. The template process is installed as a JAVA_CLONE
    // bound to host h1, which must have been created first.
    Map<?, ?> group = map(admin.ok(admin.post("/api/repository/package/pricing/latest/clone", "{\"hostId\":\"h1\"}")));
    assertEquals("1.1", group.get("version"));
    Map<?, ?> ps = (Map<?, ?>) ((List<?>) group.get("processes")).get(0);
    assertEquals("JAVA_CLONE", ps.get("type"));
    assertEquals("h1", ps.get("hostId"));
    // The install is also recorded as a commit in the environment history, with the resolved
    // version in its message.
    assertTrue(admin.ok(admin.get("/api/history/env/commits")).contains("Install package pricing in version 1.1"));

    admin.ok(admin.post("/api/repository/package/addRemoveTags", "{\"packageIds\":[\"pricing\"],\"addedTags\":[\"fx\"],\"removedTags\":[]}"));
    assertEquals(List.of("fx"), admin.json("/api/repository/package/pricing").get("tags"));

    // Uninstalling removes the installed processes, while the package versions stay in the
    // repository. Only the explicit delete of 1.0 that follows leaves 1.1 alone.
    admin.ok(admin.post("/api/repository/package/pricing/uninstall", ""));
    assertTrue(admin.ok(admin.get("/api/env/process")).equals("[]"));
    admin.ok(admin.method("DELETE", "/api/repository/package/pricing/1.0", ""));
    assertEquals(List.of("1.1"), admin.json("/api/repository/package/pricing").get("versions"));
    // An anonymous client, which has no admin session, is refused with 403 when it tries to create
    // a package clone.
    assertEquals(403, server.client().post("/api/workspace/package?id=x", "").statusCode());
  }

  @Test
  public void distributionsReleasesAndTickets() throws Exception {
    // Jira's REST service, as RestTicketManager calls it
    Map<String, String> puts = new ConcurrentHashMap<>();
    // Port 0 lets the system choose a free port. The real port is read back from getAddress when
    // the repository property is set.
    HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    jira.createContext("/issues/", ex -> {
      // The issue key is the path after /issues/. A PUT body is stored by key so the test can
      // later check what the server wrote back to the ticket service.
      String id = ex.getRequestURI().getPath().substring("/issues/".length());
      if ("PUT".equals(ex.getRequestMethod())) puts.put(id, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Keys starting with CSS- answer as the linked support ticket. Every other key answers as a
      // work ticket that links to CSS-9 and carries two release-note labels.
      String body = id.startsWith("CSS-") ? "{\"customfield_11004\":42,\"customfield_11001\":{\"value\":\"ACME\"}}"
          : "{\"summary\":\"Fix rounding\",\"customfield_11111\":\"Rounding fixed\",\"fixVersions\":[{\"name\":\"r1\"}],"
          + "\"issuetype\":{\"name\":\"Bug\"},\"assignee\":{\"name\":\"bob\"},\"issuelinks\":[{\"outwardIssue\":{\"key\":\"CSS-9\"}}],"
          + "\"customfield_11425\":[{\"value\":\"Behavior Change: rounding\"},{\"value\":\"misc\"}]}";
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Content-Type", "application/json");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      // Closing the exchange ends the response. The length given to sendResponseHeaders must match
      // the bytes written.
      ex.close();
    });
    jira.start();
    try {
      // Both properties are set on the shared repository, so they stay in effect for any later
      // test in this class.
      server.srv.getRepository().setProperty("jiraService", "http://127.0.0.1:" + jira.getAddress().getPort());
      server.srv.getRepository().setProperty("jiraUrl", "https://jira.example.org");
      WebServerRule.Client admin = server.admin();
      publishPackage(admin, "booking", "2.0");
      Map<?, ?> dist = publishDistrib(admin, "desk", "booking", "2.0", "1.0.0");
      // No release was given, so build 1.0.0 was placed in release 1.0, which the release endpoint
      // then reports as RELEASED.
      assertEquals("1.0", dist.get("release"));
      assertTrue(admin.ok(admin.get("/api/repository/distribution")).contains("\"desk\""));
      assertEquals("1.0.0", admin.json("/api/repository/distribution/desk/1.0.0").get("version"));
      assertEquals("RELEASED", admin.json("/api/distribution/release/desk/1.0").get("status"));

      // tickets are read from Jira, with the linked support ticket
      Map<?, ?> t = (Map<?, ?>) map(admin.ok(admin.post("/api/scanTickets", "[\"PRJ-1\"]"))).get("PRJ-1");
      assertEquals("Fix rounding", t.get("summary"));
      // The ticket URL is built from the configured web URL plus /browse/ and the key, not from
      // the service address.
      assertEquals("https://jira.example.org/browse/PRJ-1", t.get("url"));
      assertEquals("Rounding fixed", t.get("releaseNote"));
      // a release-note label without ':' is skipped, the others stay
      assertEquals(List.of("BEHAVIOR_CHANGE"), t.get("tags"));
      admin.ok(admin.post("/api/distribution/release/desk/1.0/tickets", "[\"PRJ-1\"]"));
      // The ticket shows up in the release only after some delay, so the loop polls up to 50 times
      // at 100 ms, about 5 seconds. It ends without failing, and the assertions after it catch a
      // ticket that never arrived.
      for (int i = 0; i < 50 && !admin.ok(admin.get("/api/distribution/release/desk/1.0")).contains("PRJ-1"); i++) Thread.sleep(100);
      // the release file keeps the support ticket linked in Jira, with its TS id and customer
      Map<?, ?> last = (Map<?, ?>) Json.MAP.readValue(admin.ok(admin.get("/api/history/repo/commits?limit=1")), List.class).get(0);
      String diff = admin.ok(admin.get("/api/history/repo/show/" + last.get("id")));
      // The stub's support-ticket answer holds the number 42, which is expected in the release
      // file as TS-42, together with the customer value.
      assertTrue(diff, diff.contains("TS-42") && diff.contains("ACME"));
      assertEquals(List.of("PRJ-1"), Json.MAP.readValue(admin.ok(admin.get("/api/distribution/listTickets?distributionId=desk&release=1.0")), List.class));
      // After the ticket is removed from the release, it no longer appears in the release JSON.
      admin.ok(admin.method("DELETE", "/api/distribution/release/desk/1.0/tickets", "[\"PRJ-1\"]"));
      assertFalse(admin.ok(admin.get("/api/distribution/release/desk/1.0")).contains("PRJ-1"));
      admin.ok(admin.post("/api/distribution/setBuildInTickets", "{\"build\":\"1.0.0\",\"tickets\":[\"ET-5\",\"PRJ-2\"]}"));
      // Only the ET- ticket receives a PUT, and its body maps one field to the build 1.0.0. The
      // PRJ- ticket is left untouched, as the next line checks.
      assertEquals(Map.of("customfield_11439", "1.0.0"), map(puts.get("ET-5")));
      assertFalse(puts.containsKey("PRJ-2"));

      // installing the distribution installs its packages
      admin.ok(admin.post("/api/env/host", "{\"id\":\"h2\",\"name\":\"loop2\"}"));
      // With installDefaultPackages true, the booking package, marked installed by default, comes
      // with the distribution, and so does its bookingSvc process.
      Map<?, ?> inst = map(admin.ok(admin.post("/api/repository/distribution/desk/install2", "{\"version\":\"1.0.0\",\"installDefaultPackages\":true}")));
      assertEquals("desk", inst.get("id"));
      assertTrue(admin.ok(admin.get("/api/env/process")).contains("bookingSvc"));
      // The module mapping, readable without login, reports the installed build.
      assertEquals("1.0.0", server.client().json("/api/module-mapping").get("distribution"));
      // its documentation is the current one
      WebServerRule.Client anon = server.client();
      // The documentation index links to the installed build's documentation. Files written under
      // <docPath>/desk/1.0.0 are then served through the distrib/current path.
      assertTrue(anon.ok(anon.get("/api/doc/index.html")).contains("/api/doc/distrib/desk/1.0.0/index.html"));
      java.nio.file.Path doc = server.opt.getDocPath().resolve("desk/1.0.0/guide.txt");
      java.nio.file.Files.createDirectories(doc.getParent());
      java.nio.file.Files.writeString(doc, "desk guide");
      assertEquals("desk guide", anon.ok(anon.get("/api/doc/distrib/current/guide.txt")));
      // The installed build cannot be deleted, and a version that decodes to ../.. is also
      // refused. Both answer 500.
      assertEquals(500, admin.post("/api/repository/distribution/desk/delete?version=1.0.0", "").statusCode());
      assertEquals(500, admin.post("/api/repository/distribution/desk/delete?version=..%2F..", "").statusCode());
    } finally {
      // Stopping with no delay in finally frees the stub's port even when an assertion fails.
      jira.stop(0);
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void changeRequestsMergeIntoRelease() throws Exception {
    WebServerRule.Client admin = server.admin();
    publishPackage(admin, "orders", "1.0");
    Map<?, ?> edit = map(admin.ok(admin.post("/api/repository/package/orders/edit", "{\"version\":\"1.0\"}")));
    admin.ok(admin.post("/api/workspace/packageClone/" + edit.get("id") + "/publish", "{\"version\":\"1.1\"}"));
    // The distribution build 2.0.0 uses orders 1.0, and the change request below moves it to 1.1.
    publishDistrib(admin, "oms", "orders", "1.0", "2.0.0");

    // a change request edits the release in a distribution clone, then is published to the release
    Map<String, Object> cr = (Map<String, Object>) map(admin.ok(admin.post("/api/distribution/changeRequest/oms/2.0", "{\"ticketIds\":[],\"note\":\"orders 1.1\"}")));
    // The change request comes back as a distribution clone marked isChangeRequest, which is
    // edited and saved like any clone.
    assertEquals(true, cr.get("isChangeRequest"));
    List<Map<String, Object>> rules = (List<Map<String, Object>>) cr.get("packageRules");
    rules.get(0).put("version", "1.1");
    // The changed rule is flagged isModified along with its new version, then the whole clone map
    // is posted back.
    rules.get(0).put("isModified", true);
    admin.ok(admin.post("/api/workspace/distribClone/" + cr.get("id"), Json.MAP.writeValueAsString(cr)));
    String crId = (String) map(admin.ok(admin.post("/api/workspace/distribClone/" + cr.get("id") + "/publishChangeRequest", ""))).get("id");
    // Publishing the change request attaches its id to release 2.0 instead of creating a build.
    assertTrue(admin.ok(admin.get("/api/distribution/release/oms/2.0")).contains(crId));

    // disabled, it is left out of a merge of all; merged by id, it makes the next build
    admin.ok(admin.post("/api/distribution/changeRequests/oms/2.0", "{\"operation\":\"disable\",\"reason\":\"wait\",\"changeRequestIds\":[\"" + crId + "\"]}"));
    // Disabling keeps the change request listed in the release, with disabled set to true.
    assertEquals(true, ((Map<?, ?>) ((List<?>) admin.json("/api/distribution/release/oms/2.0").get("changeRequests")).get(0)).get("disabled"));
    // Naming the change request by id merges it even though it is disabled. The answer is the new
    // build.
    Map<?, ?> merged = map(admin.ok(admin.post("/api/distribution/mergeChangeRequests/oms/2.0", "{\"changeRequestIds\":[\"" + crId + "\"]}")));
    String build = (String) merged.get("version");
    // The merged build stays in release 2.0 under a new version, not 2.0.0, and holds orders 1.1.
    assertTrue(build, build.startsWith("2.0.") && !build.equals("2.0.0"));
    assertTrue(admin.ok(admin.get("/api/repository/distribution/oms/" + build)).contains("\"version\":\"1.1\""));
    assertTrue(((List<?>) admin.json("/api/distribution/release/oms/2.0").get("versionStrings")).containsAll(List.of("2.0.0", build)));

    // a fork opens the next release from this one
    admin.ok(admin.post("/api/distribution/forkRelease/oms/2.0", "{\"version\":\"2.1\"}"));
    assertTrue(admin.ok(admin.get("/api/distribution/release/oms")).contains("\"version\":\"2.1\""));
    // A release whose version cannot be parsed is refused with 500.
    assertEquals(500, admin.post("/api/distribution/release/oms", "{\"version\":\"not a version\"}").statusCode());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void changeRequestsMergeIntoALabelledRelease() throws Exception {
    WebServerRule.Client admin = server.admin();
    publishPackage(admin, "quotes", "1.0");
    Map<?, ?> edit = map(admin.ok(admin.post("/api/repository/package/quotes/edit", "{\"version\":\"1.0\"}")));
    admin.ok(admin.post("/api/workspace/packageClone/" + edit.get("id") + "/publish", "{\"version\":\"1.1\"}"));
    // The release name 3.0-beta is given explicitly, and the first build 3.0-beta.1.0.0 starts
    // with that name.
    publishDistrib(admin, "qms", "3.0-beta", "quotes", "1.0", "3.0-beta.1.0.0");

    // the merged build keeps the separator after the release name, so it belongs to the release
    Map<String, Object> cr = (Map<String, Object>) map(admin.ok(admin.post("/api/distribution/changeRequest/qms/3.0-beta", "{\"ticketIds\":[],\"note\":\"quotes 1.1\"}")));
    ((List<Map<String, Object>>) cr.get("packageRules")).get(0).put("version", "1.1");
    ((List<Map<String, Object>>) cr.get("packageRules")).get(0).put("isModified", true);
    admin.ok(admin.post("/api/workspace/distribClone/" + cr.get("id"), Json.MAP.writeValueAsString(cr)));
    String crId = (String) map(admin.ok(admin.post("/api/workspace/distribClone/" + cr.get("id") + "/publishChangeRequest", ""))).get("id");
    Map<?, ?> merged = map(admin.ok(admin.post("/api/distribution/mergeChangeRequests/qms/3.0-beta", "{\"changeRequestIds\":[\"" + crId + "\"]}")));
    // Worked case: the build 3.0-beta.1.0.0 merged with the change request gives
    // 3.0-beta.1.0.0.1.DEV1. The release name and its following '.' stay at the front, so the
    // release lists the new build.
    assertEquals("3.0-beta.1.0.0.1.DEV1", merged.get("version"));
    assertTrue(((List<?>) admin.json("/api/distribution/release/qms/3.0-beta").get("versionStrings")).contains("3.0-beta.1.0.0.1.DEV1"));
  }

  @Test
  public void customersAndExports() throws Exception {
    WebServerRule.Client admin = server.admin();
    publishPackage(admin, "risk", "3.0");
    publishDistrib(admin, "riskdesk", "risk", "3.0", "3.0.0");

    // The noJars flag keeps the export small. The archive starts with service-pack.xml, followed
    // by the package and distribution folders.
    List<String> names = zipNames(admin, "/api/export/distribution/riskdesk?noJars=true");
    assertEquals("service-pack.xml", names.get(0));
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("packages/risk/")));
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("distribs/riskdesk/")));

    admin.ok(admin.post("/api/repository/customer", "{\"id\":\"acme\"}"));
    // The customer is created with only an id and then updated by posting the full record to its
    // own path.
    admin.ok(admin.post("/api/repository/customer/acme", "{\"id\":\"acme\",\"distributionId\":\"riskdesk\",\"description\":\"ACME bank\"}"));
    assertEquals("riskdesk", admin.json("/api/repository/customer/acme").get("distributionId"));
    assertEquals(List.of("acme"), Json.MAP.readValue(admin.ok(admin.get("/api/repository/customer_namelist")), List.class));
    admin.ok(admin.post("/api/repository/customer/acme/createEnv/PROD", ""));
    admin.ok(admin.post("/api/repository/customer/addRemovePackages", "{\"customerIds\":[\"acme\"],\"addedPackageIds\":[\"risk\"],\"removedPackageIds\":[]}"));
    // The service pack is built for environment PROD, which must be created first, and the answer
    // records a revision for that environment.
    Map<?, ?> sp = map(admin.ok(admin.post("/api/repository/customer/acme/release/riskdesk/3.0.0", "{\"id\":\"sp-3\",\"env\":[{\"name\":\"PROD\"}]}")));
    assertNotNull(sp.toString(), ((Map<?, ?>) ((List<?>) sp.get("env")).get(0)).get("revision"));
    names = zipNames(admin, "/api/export/customerDistribution/acme/riskdesk/3.0.0?noJars=true");
    assertEquals("service-pack.xml", names.get(0));
    // The customer export adds the customer's environments under envs/ next to the packages.
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("envs/PROD/")));
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("packages/risk/")));
    assertNotNull(admin.ok(admin.get("/api/export/releaseNotes/acme/riskdesk/3.0.0")));
    // Exporting a build that does not exist answers 500.
    assertEquals(500, admin.get("/api/export/customerDistribution/acme/riskdesk/9.9.9").statusCode());

    admin.ok(admin.method("DELETE", "/api/repository/customer/acme", ""));
    assertEquals("[]", admin.ok(admin.get("/api/repository/customer_namelist")));
    // Anonymous clients cannot create customers.
    assertEquals(403, server.client().post("/api/repository/customer", "{\"id\":\"evil\"}").statusCode());

    // a customer whose environments live in a git checkout of their own gets that checkout's revision
    File bare = new File(server.home, "bank.git");
    // An empty bare repository under the server home serves as the customer's remote. Its file URI
    // is stored as the customer's gitUrl.
    Git.init().setBare(true).setDirectory(bare).call().close();
    admin.ok(admin.post("/api/repository/customer", "{\"id\":\"bank\"}"));
    admin.ok(admin.post("/api/repository/customer/bank", "{\"id\":\"bank\",\"distributionId\":\"riskdesk\",\"gitUrl\":\"" + bare.toURI() + "\"}"));
    admin.ok(admin.post("/api/repository/customer/bank/createEnv/PROD", ""));
    sp = map(admin.ok(admin.post("/api/repository/customer/bank/release/riskdesk/3.0.0", "{\"id\":\"sp-b\",\"env\":[{\"name\":\"PROD\"}]}")));
    try (Git g = Git.open(new File(server.home, "customers/bank"))) {
      // The revision recorded for PROD is the HEAD of the server's checkout under customers/bank,
      // not a revision of the main repository.
      assertEquals(g.getRepository().resolve("HEAD").name(), ((Map<?, ?>) ((List<?>) sp.get("env")).get(0)).get("revision"));
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void releasesPublishDiffVariantsAndCustomerTickets() throws Exception {
    WebServerRule.Client admin = server.admin();
    publishPackage(admin, "ledger", "1.0");
    Map<?, ?> edit = map(admin.ok(admin.post("/api/repository/package/ledger/edit", "{\"version\":\"1.0\"}")));
    admin.ok(admin.post("/api/workspace/packageClone/" + edit.get("id") + "/publish", "{\"version\":\"1.1\"}"));
    publishDistrib(admin, "gl", "ledger", "1.0", "4.0.0");
    // a DEV build of the next release, from an edit of 4.0.0
    Object did = map(admin.ok(admin.post("/api/repository/distribution/gl/edit", "{\"version\":\"4.0.0\"}"))).get("id");
    // The clone moves ledger to 1.1 and is published as a DEV build of 4.1, which creates release
    // 4.1 next to 4.0.
    admin.ok(admin.post("/api/workspace/distribClone/" + did, "{\"name\":\"gl\",\"distributionId\":\"gl\",\"packageRule\":[{\"packageId\":\"ledger\",\"version\":\"1.1\"}]}"));
    admin.ok(admin.post("/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"4.1.0.1.DEV1\"}"));
    // The diff between releases 4.0 and 4.1 shows only ledger, going from 1.0 to 1.1, with no org
    // changes.
    assertEquals("{\"orgs\":{},\"packages\":{\"ledger\":[\"1.0\",\"1.1\"]}}", admin.ok(admin.post("/api/distribution/releaseDiff/gl", "[\"4.0\",\"4.1\"]")));
    // Release 4.0 has no DEV build yet, so its next DEV version is 4.0.0.1.DEV1. Release 4.1
    // already holds 4.1.0.1.DEV1, and its next RC version is 4.1.0.1.RC1.
    assertEquals("\"4.0.0.1.DEV1\"", admin.ok(admin.post("/api/distribution/getNextReleaseVersion/gl/4.0", "{\"type\":\"DEV\"}")));
    assertEquals("\"4.1.0.1.RC1\"", admin.ok(admin.post("/api/distribution/getNextReleaseVersion/gl/4.1", "{\"type\":\"RC\"}")));
    admin.ok(admin.post("/api/distribution/publishRelease/gl/4.1", "{\"type\":\"RC\"}"));
    Map<String, Object> rel = admin.json("/api/distribution/release/gl/4.1");
    assertEquals("RC", rel.get("status"));
    // Publishing an RC adds the 4.1.0.1.RC1 build, which is listed before the DEV build it came
    // from, and sets the release status to RC.
    assertEquals(List.of("4.1.0.1.RC1", "4.1.0.1.DEV1"), rel.get("versionStrings"));
    // The same RC publish on release 4.0 is refused with 500.
    assertEquals(500, admin.post("/api/distribution/publishRelease/gl/4.0", "{\"type\":\"RC\"}").statusCode());

    // variants are edited in a clone and written back into the latest build
    Map<String, Object> v = (Map<String, Object>) map(admin.ok(admin.post("/api/distribution/editVariants/gl/4.0", "")));
    v.put("variants", List.of(Map.of("name", "lite", "packageRule", List.of(Map.of("packageId", "ledger", "version", "1.1")))));
    admin.ok(admin.post("/api/workspace/distribClone/" + v.get("id"), Json.MAP.writeValueAsString(v)));
    // Committing the variant edit writes the variants into 4.0.0, the latest build of 4.0, rather
    // than publishing a new build.
    admin.ok(admin.post("/api/workspace/distribClone/" + v.get("id") + "/commitVariantEdition", ""));
    Map<String, Object> lite = ((List<Map<String, Object>>) admin.json("/api/repository/distribution/gl/4.0.0").get("variants")).get(0);
    // The lite variant changes only ledger's version, so it reports no related packages.
    assertEquals(List.of(), lite.get("relatedPackages"));
    assertEquals("lite", lite.get("name"));

    // a customer sees its own tickets and those of no customer
    admin.ok(admin.post("/api/distribution/release/gl", "{\"version\":\"4.2\",\"ticket\":[{\"id\":\"T-1\",\"customerId\":\"zeta\"},{\"id\":\"T-2\",\"customerId\":\"other\"},{\"id\":\"T-3\"}]}"));
    admin.ok(admin.post("/api/repository/customer", "{\"id\":\"zeta\"}"));
    String tickets = admin.ok(admin.post("/api/distribution/getCustomerTickets/gl/4.2?customerId=zeta", ""));
    // The customer is deleted before the assertion, so a failure does not leave it behind on the
    // shared server.
    admin.ok(admin.method("DELETE", "/api/repository/customer/zeta", ""));
    assertTrue(tickets, tickets.contains("T-1") && !tickets.contains("T-2") && tickets.contains("T-3"));
    // The list includes 9.9, which does not exist, and the call still succeeds.
    admin.ok(admin.method("DELETE", "/api/distribution/releases/gl", "[\"4.2\",\"9.9\"]"));
    assertFalse(admin.ok(admin.get("/api/distribution/release/gl")).contains("\"version\":\"4.2\""));

    // market support lists the installed branch only (another test may have installed its own distribution)
    com.dorsavia.psrv.repo.InstalledDistrib cur = server.srv.getEnvironment().getInstalledDistrib();
    // The environment returns null when no distribution is installed, and then nothing is
    // uninstalled.
    if (cur != null) admin.ok(admin.post("/api/repository/distribution/" + cur.getId() + "/uninstall", ""));
    admin.ok(admin.post("/api/repository/distribution/gl/install2", "{\"version\":\"4.0.0\",\"installDefaultPackages\":false}"));
    // Market support lists only the installed build 4.0.0, with empty data.
    assertEquals("[{\"id\":\"4.0.0\",\"data\":{}}]", admin.ok(admin.get("/api/repository/distributionsMktSupport")));
    admin.ok(admin.post("/api/repository/distribution/gl/uninstall", ""));
    // Once gl is uninstalled, no versioned modules remain.
    assertEquals("[]", admin.ok(admin.get("/api/repository/module/versioned")));

    // each variant of an edited build starts from that build (ledger 1.1), not from the variants before it
    Map<String, Object> e = (Map<String, Object>) map(admin.ok(admin.post("/api/repository/distribution/gl/edit", "{\"version\":\"4.1.0.1.RC1\"}")));
    e.put("variants", List.of(Map.of("name", "down", "packageRule", List.of(Map.of("packageId", "ledger", "version", "1.0"))),
        Map.of("name", "same", "packageRule", List.of(Map.of("packageId", "none", "version", "1.0")))));
    admin.ok(admin.post("/api/workspace/distribClone/" + e.get("id"), Json.MAP.writeValueAsString(e)));
    Map<?, ?> same = (Map<?, ?>) map(admin.ok(admin.post("/api/workspace/distribClone/" + e.get("id") + "/installClone?variant=same", ""))).get("distribution");
    // The variant same names a package, none, that the build does not hold. Its rules are
    // therefore those of the edited build, ledger 1.1, and not 1.0 from the down variant listed
    // before it.
    assertEquals(List.of(Map.of("packageId", "ledger", "version", "1.1")), same.get("packageRules"));
    admin.ok(admin.post("/api/repository/distribution/gl/uninstall", ""));
  }
}
