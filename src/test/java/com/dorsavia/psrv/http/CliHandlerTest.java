/*
 * Runs CLI commands and macros over REST as admin, round-trips a binary workspace file, and checks
 * that a macro's required permission blocks a user who lacks it.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.Assert.*;

public class CliHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @Test
  public void cliAndMacrosOverRest() throws Exception {
    WebServerRule.Client admin = server.admin();
    // The reply is JSON with exitStatus 0 and the settings text, which includes the server's HTTP
    // port.
    Map<?, ?> res = Json.MAP.readValue(admin.ok(admin.post("/api/cli/exec", "{\"command\":\"server settings\"}")), Map.class);
    assertEquals(0, res.get("exitStatus"));
    assertTrue((String) res.get("response"), ((String) res.get("response")).contains("httpPort=" + server.opt.getHttpPort()));

    // The macro runs the same command but needs CONFIG_PSRV, which the MONITOR-only user created
    // below does not have, hence the 403.
    admin.ok(admin.post("/api/env/macro", "{\"id\":\"showSettings\",\"script\":\"server settings\",\"requiredPermission\":\"CONFIG_PSRV\"}"));
    res = Json.MAP.readValue(admin.ok(admin.post("/api/env/macro/showSettings/execute", "")), Map.class);
    assertTrue((String) res.get("response"), ((String) res.get("response")).contains("httpPort=" + server.opt.getHttpPort()));

    // a workspace file comes back with the bytes it was uploaded with
    byte[] bin = {0, (byte) 0xff, (byte) 0xe9, 'a', (byte) 0x80};
    admin.ok(admin.send(HttpRequest.newBuilder(URI.create(server.url("/api/cli/workspace/fileUpload?name=a.bin"))).POST(HttpRequest.BodyPublishers.ofByteArray(bin))));
    assertArrayEquals(bin, admin.http.send(HttpRequest.newBuilder(URI.create(server.url("/api/cli/workspace/file/a.bin"))).build(), HttpResponse.BodyHandlers.ofByteArray()).body());

    admin.ok(admin.post("/api/env/user", "{\"login\":\"dan\",\"permissions\":[\"MONITOR\"],\"tmpPassword\":\"Start-123\"}"));
    // A fresh client logs in as the new user with the temporary password.
    WebServerRule.Client dan = server.client();
    dan.ok(dan.form("/api/login", "login=dan&password=Start-123"));
    assertEquals(403, dan.post("/api/env/macro/showSettings/execute", "").statusCode());
  }
}
