/*
 * Tests administrative endpoints on one server with hints turned on. It covers the audit log,
 * which records a failed login, and the admin's user hint about its first-start password,
 * including seen, ignored and reset. It also covers failover calls on a server that is not a
 * standby and a bug report that is created, downloaded and unzipped. The failover and bug report
 * tests also check that an anonymous call gets 403.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

public class OpsHandlersTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule(com.dorsavia.psrv.Settings.DISABLE_HINTS, false);

  @Test
  public void auditAndHints() throws Exception {
    // The failed anonymous login comes first, so the audit events read below include LOGIN_FAILED.
    assertEquals(403, server.client().form("/api/login", "login=admin&password=wrong").statusCode());
    WebServerRule.Client admin = server.admin();
    String events = admin.ok(admin.get("/api/audit/getEvents"));
    assertTrue(events, events.contains("LOGIN_FAILED"));
    // A date with no events gives an empty list, while a date that does not parse gives 500.
    assertEquals("[]", admin.ok(admin.get("/api/audit/getEvents?date=2001-01-01")));
    assertEquals(500, admin.get("/api/audit/getEvents?date=yesterday").statusCode());

    // admin still has its first-start password: the user hints hold one about it
    HintListManager user = server.srv.getHints().getUserHints("admin");
    // Takes the first hint from getHints(true); getHints(false) is empty once that hint is seen
    // and ignored, and holds one hint again after reset.
    String id = user.getHints(true).iterator().next().getId();
    admin.ok(admin.post("/api/hint/user-admin/seen/" + id, ""));
    admin.ok(admin.method("DELETE", "/api/hint/user-admin/" + id, ""));
    assertTrue(user.isSeen(id) && user.isIgnored(id));
    assertTrue(user.getHints(false).isEmpty());
    // An unknown hint id and an unknown hint list name both give 500.
    assertEquals(500, admin.post("/api/hint/user-admin/seen/nosuch", "").statusCode());
    assertEquals(500, admin.post("/api/hint/other/seen/" + id, "").statusCode());
    admin.ok(admin.post("/api/hint/reset", ""));
    assertFalse(user.isSeen(id) || user.isIgnored(id));
    assertEquals(1, user.getHints(false).size());
  }

  @Test
  public void failoverOnStandaloneServer() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<String, Object> st = admin.json("/api/failover/status");
    assertEquals(false, st.get("standbyMode"));
    assertEquals(false, st.get("hasConflicts"));
    HttpResponse<String> r = admin.post("/api/failover/activate", "");
    assertEquals(500, r.statusCode());
    assertTrue(r.body(), r.body().contains("not in standby mode"));
    // Resolving with nothing in conflict is answered with 500 and a body mentioning no conflict.
    r = admin.post("/api/failover/resolve?use=backup", "");
    assertTrue(r.body(), r.statusCode() == 500 && r.body().contains("no conflict"));
    assertEquals(403, server.client().post("/api/failover/activate", "").statusCode());
  }

  @Test
  public void bugReport() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<?, ?> dry = Json.MAP.readValue(admin.ok(admin.post("/api/bugReport/dryRun", "{\"processes\":[],\"includeEnv\":true}")), Map.class);
    assertNotNull(dry);
    Map<?, ?> info = Json.MAP.readValue(admin.ok(admin.post("/api/bugReport", "{\"processes\":[],\"includeEnv\":true,\"suffix\":\"t\"}")), Map.class);
    String url = (String) info.get("url");
    assertEquals("/api/bugReport/" + info.get("fileName"), url);
    // The zip is fetched through the admin client's own HttpClient and read as bytes, since the
    // String handlers used elsewhere would garble binary data.
    byte[] zip = admin.http.send(HttpRequest.newBuilder(URI.create(server.url(url))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    List<String> names = new ArrayList<>();
    try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
    }
    assertTrue(names.toString(), names.stream().anyMatch(n -> n.contains("env")));
    // A file name holding an encoded ../ is answered with 500.
    assertEquals(500, admin.get("/api/bugReport/..%2Fconfig.xml").statusCode());
    assertEquals(403, server.client().post("/api/bugReport", "{}").statusCode());
  }
}
