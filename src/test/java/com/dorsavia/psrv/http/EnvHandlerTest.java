/*
 * Exercises the environment REST API as admin: settings and property files, hosts and processes
 * with their updates, config search with its permission filter, property substitution, calendars,
 * process files, and process groups made from packages. Each test creates its own objects on the
 * one server the class shares. The exception is the property lookup in
 * hostsProcessesAndConfigLookup, which expects db.host from environmentAndSettings. Server
 * failures surface as status 500 and missing rights as 403.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class EnvHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  @Test
  public void environmentAndSettings() throws Exception {
    WebServerRule.Client admin = server.admin();
    assertEquals("TEST", admin.json("/api/envInfo").get("name"));
    assertTrue(admin.json("/api/env").containsKey("processes"));
    // keepLogsFor is sent as a string; the server stores it as the purge day count, which is read
    // back here directly from the settings object.
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"keepLogsFor\":\"7\"}"));
    assertEquals("7", String.valueOf(admin.json("/api/env/settings").get("keepLogsFor")));
    assertEquals(7, server.srv.getEnvironment().getSettings().getPurgeDays());

    // The JSON escapes \n make a two-line properties file; db.url keeps its $(db.host) reference
    // as text.
    admin.ok(admin.post("/api/env/properties.file", "{\"data\":\"db.host=db1\\ndb.url=jdbc:$(db.host)\\n\"}"));
    assertEquals("db1", admin.json("/api/env/properties").get("db.host"));
  }

  @Test
  public void hostsProcessesAndConfigLookup() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<?, ?> host = map(admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}")));
    assertEquals("h1", host.get("id"));
    // a malformed config is refused, an empty body adds a default host
    assertEquals(500, admin.post("/api/env/host", "{\"id\":\"h9\",").statusCode());
    assertTrue(String.valueOf(map(admin.ok(admin.post("/api/env/host", ""))).get("name")).startsWith("host #"));
    // Posting to an existing id replaces the host, here adding a route on network lan.
    admin.ok(admin.post("/api/env/host/h1", "{\"id\":\"h1\",\"name\":\"loopback\",\"route\":[{\"network\":\"lan\",\"address\":\"127.0.0.1\"}]}"));
    assertEquals("loopback", admin.json("/api/env/host/h1").get("name"));
    assertTrue(admin.ok(admin.get("/api/env/host/h1/config/xml")).contains("127.0.0.1"));
    // db.port is a host property, resolved later for processes placed on h1.
    admin.ok(admin.post("/api/env/host/h1/properties/raw", "{\"data\":\"db.port=5432\\n\"}"));

    Map<?, ?> ps = map(admin.ok(admin.post("/api/env/process",
        "{\"name\":\"Pricer\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\"}")));
    String id = (String) ps.get("id");
    assertNotNull(id);
    assertTrue(admin.ok(admin.get("/api/env/process")).contains("Pricer"));
    // The full process is posted again with only mainClass changed.
    admin.ok(admin.post("/api/env/process/" + id, "{\"name\":\"Pricer\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main2\"}"));
    assertEquals("demo.Main2", admin.json("/api/env/process/" + id).get("mainClass"));
    // Disable answers with the updated process, so enabled can be read from the reply.
    assertEquals(false, map(admin.ok(admin.post("/api/env/process/" + id + "/disable", ""))).get("enabled"));
    admin.ok(admin.post("/api/env/process/" + id + "/enable", ""));
    // The lookup below resolves $(…) references and leaves ${…} as text.
    admin.ok(admin.post("/api/env/process/" + id + "/extraProperties", "{\"host\":\"$(db.host)\",\"port\":\"$(db.port)\",\"dir\":\"${install.base}/x\"}"));

    // config search finds the process, the host and their values
    List<?> found = Json.MAP.readValue(admin.ok(admin.get("/api/config/search?q=demo.main2")), List.class);
    // The query is lower case yet finds demo.Main2, so matching ignores case; only Pricer has that
    // main class on this class's server.
    assertEquals(1, found.size());
    assertEquals(id, ((Map<?, ?>) found.get(0)).get("id"));
    // The address of h1 yields a result tagged host.
    assertTrue(admin.ok(admin.get("/api/config/search?q=127.0.0")).contains("\"host\""));
    // a user without ADMIN searches only the processes he may access, and sees no secret
    admin.ok(admin.post("/api/env/host", "{\"id\":\"h2\",\"token\":\"S3cret\"}"));
    admin.ok(admin.post("/api/env/user", "{\"login\":\"sam\",\"permissions\":[\"MONITOR\"],\"authorizedProcessesRegex\":\"other.*\",\"tmpPassword\":\"Start-123\"}"));
    WebServerRule.Client sam = server.client();
    sam.ok(sam.form("/api/login", "login=sam&password=Start-123"));
    // Pricer does not match other.*, so the search returns an empty array.
    assertEquals("[]", sam.ok(sam.get("/api/config/search?q=demo.main2")));
    // The token of h2 is found, but it is shown as PasswordUtil.HIDDEN instead of its value.
    assertTrue(sam.ok(sam.get("/api/config/search?q=token")).contains(PasswordUtil.HIDDEN));

    // substitution: environment, host and process properties, $(x) references resolved
    Map<String, Object> props = admin.json("/api/config/properties/" + id);
    // host resolves through the environment's db.host, set in environmentAndSettings, and port
    // through h1's db.port.
    assertEquals("db1", props.get("host"));
    assertEquals("5432", props.get("port"));
    // Values of environment properties come back unresolved.
    assertEquals("jdbc:$(db.host)", props.get("db.url"));
    assertEquals("${install.base}/x", props.get("dir"));
    assertEquals(500, admin.get("/api/config/properties/nosuch").statusCode());
    admin.ok(admin.post("/api/env/process/" + id + "/extraProperties", "{\"x\":\"$(undefined)\"}"));
    // A reference to an undefined property makes the whole lookup fail.
    assertEquals(500, admin.get("/api/config/properties/" + id).statusCode());

    // only duplicated and super processes can be deleted
    assertEquals(500, admin.method("DELETE", "/api/env/process/" + id, "").statusCode());
    Map<?, ?> sup = map(admin.ok(admin.post("/api/env/process", "{\"name\":\"Group\",\"type\":\"SUPER_PROCESS\"}")));
    admin.ok(admin.method("DELETE", "/api/env/process/" + sup.get("id"), ""));
    assertFalse(admin.ok(admin.get("/api/env/process")).contains("\"Group\""));
  }

  @Test
  public void calendars() throws Exception {
    WebServerRule.Client admin = server.admin();
    // One non-working day on 25 December, labelled Xmas, which the calendar's XML must contain.
    Map<?, ?> cal = map(admin.ok(admin.post("/api/env/calendar",
        "{\"name\":\"Holidays\",\"day\":[{\"month\":12,\"day\":25,\"work\":false,\"label\":\"Xmas\"}]}")));
    String id = (String) cal.get("id");
    assertTrue(admin.ok(admin.get("/api/env/calendar/" + id + "/xml")).contains("Xmas"));
    admin.ok(admin.method("DELETE", "/api/env/calendar/" + id, ""));
    assertFalse(admin.ok(admin.get("/api/env/calendar")).contains("Holidays"));
  }

  @Test
  public void processFiles() throws Exception {
    WebServerRule.Client admin = server.admin();
    String id = (String) map(admin.ok(admin.post("/api/env/process",
        "{\"name\":\"Feeder\",\"type\":\"JAVA_GENERIC\"}"))).get("id");
    // files of the process: upload, edit, rename, list, delete
    String base = "/api/env/process/" + id;
    // The name may include a subfolder, and the body reads back unchanged.
    admin.ok(admin.post(base + "/fileUpload?name=conf/app.properties", "a=1\n"));
    assertEquals("a=1\n", admin.ok(admin.get(base + "/file/conf/app.properties")));
    // Editing takes the new content as JSON data, unlike the raw upload body.
    admin.ok(admin.post(base + "/file/conf/app.properties", "{\"data\":\"a=2\\n\"}"));
    // The new name is only a file name; the file stays in conf, as the read below shows.
    admin.ok(admin.post(base + "/renameFile/conf/app.properties", "{\"name\":\"main.properties\"}"));
    assertEquals("a=2\n", admin.ok(admin.get(base + "/file/conf/main.properties")));
    assertTrue(admin.ok(admin.get(base + "/files")).contains("main.properties"));
    admin.ok(admin.method("DELETE", base + "/file/conf/main.properties", ""));
    assertFalse(admin.ok(admin.get(base + "/files")).contains("main.properties"));
    // a rename cannot leave the process folder
    admin.ok(admin.post(base + "/fileUpload?name=x.txt", "x"));
    assertEquals(500, admin.post(base + "/renameFile/x.txt", "{\"name\":\"../../x.txt\"}").statusCode());
    // a rename that does not happen is reported
    assertEquals(500, admin.post(base + "/renameFile/gone.txt", "{\"name\":\"y.txt\"}").statusCode());
  }

  @Test
  public void packageGroups() throws Exception {
    WebServerRule.Client admin = server.admin();
    // a package with one process template, published and installed: the install makes a process group
    String cid = String.valueOf(map(admin.ok(admin.post("/api/workspace/package?id=quotes", ""))).get("id"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/process", "{\"name\":\"Quoter\",\"type\":\"JAVA_TEMPLATE\",\"mainClass\":\"q.Main\"}"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/publish", "{\"version\":\"1.0\"}"));
    // Cloning the published version installs it and returns a group whose first process comes from
    // the template.
    Map<?, ?> group = map(admin.ok(admin.post("/api/repository/package/quotes/1.0/clone", "{}")));
    String gid = (String) group.get("id");
    String ps = (String) ((Map<?, ?>) ((List<?>) group.get("processes")).get(0)).get("id");
    assertTrue(admin.ok(admin.get("/api/env/group")).contains(gid));
    assertTrue(admin.ok(admin.get("/api/env/package")).contains("quotes"));

    admin.ok(admin.post("/api/env/group/" + gid + "/disable", ""));
    assertEquals(false, admin.json("/api/env/group/" + gid).get("enabled"));
    // Enabling the package re-enables its group, which was disabled above.
    admin.ok(admin.post("/api/env/package/quotes/enable", ""));
    assertEquals(true, admin.json("/api/env/group/" + gid).get("enabled"));
    admin.ok(admin.post("/api/env/group/" + gid + "/rename", "{\"name\":\"Quotes EU\"}"));
    // Renaming the group sets instanceName in its config.
    assertEquals("Quotes EU", admin.json("/api/env/group/" + gid + "/config").get("instanceName"));

    admin.ok(admin.method("DELETE", "/api/env/group/" + gid, ""));
    assertFalse(admin.ok(admin.get("/api/env/group")).contains(gid));
    // Deleting the group also removes its process, so fetching that process fails.
    assertEquals(500, admin.get("/api/env/process/" + ps).statusCode());
  }
}
