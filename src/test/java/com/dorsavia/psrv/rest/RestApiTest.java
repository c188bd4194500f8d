/*
 * Drives a running server through its REST client. A class rule starts one server for the whole
 * class, RestTool talks HTTP to its root URL, and RestApi layers env and repo accessors on that
 * tool. The single test runs in order on shared server state: first an anonymous status, then the
 * admin's session cookie copied onto the client. A process is then created, edited, started and
 * given a file, a JVM setting and a host are made by raw posts and read or updated through the
 * accessors, a schema is fetched, and an error is provoked.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.http.AppStatus;
import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

public class RestApiTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @Test
  public void restApiAsClient() throws Exception {
    RestTool rest = new RestTool(server.url(""), false);
    RestApi api = new RestApi(rest);
    assertFalse(api.getAppStatus().session.isLoggedIn);

    // The first cookie of the logged-in admin client is taken as the session token; from then on
    // this client acts as admin.
    String token = server.admin().cookies.getCookieStore().getCookies().get(0).getValue();
    rest.addCookie("sessionToken", token);
    AppStatus st = api.getAppStatus();
    assertTrue(st.session.isLoggedIn);
    assertEquals("admin", st.session.user);

    RestProcess ps = api.env.createProcess(Configs.create(S.Process.NAME, "Calc", S.Process.TYPE, "JAVA_GENERIC", S.Process.MAIN_CLASS, "a.B"));
    assertEquals("Calc", api.env.getProcess(ps.getId()).getName());
    // The edit goes through the config view, is sent by save and reread by reload, so the
    // assertion sees the server's value.
    ps.asConfig().set("mainClass", "a.C");
    ps.save();
    ps.reload();
    assertEquals("a.C", ps.getMainClass());
    // start and stop fail on the server's per-process errors only: this process has no host to start on
    try {
      ps.start();
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No host defined"));
    }
    ps.stop();
    // a process file written and read through the REST accessor keeps its bytes
    byte[] bin = {0, (byte) 0xff, (byte) 0xe9, 'a', (byte) 0x80};
    ps.getFileManager().updateFile("conf/a.bin", bin, false);
    // Checked first on the server's own environment, then read back through REST.
    assertArrayEquals(bin, server.srv.getEnvironment().getProcess(ps.getId()).getFileManager().getFile("conf/a.bin", false));
    assertArrayEquals(bin, ps.getFileManager().getFile("conf/a.bin", false));

    Map<?, ?> js = (Map<?, ?>) rest.post("/api/repository/jvmSetting", "{\"name\":\"Big\",\"args\":\"-Xss2m\"}");
    assertEquals("Big", api.repo.getJvmSettingsManager().getSetting((String) js.get("id")).getName());

    rest.post("/api/env/host", "{\"id\":\"rh\",\"name\":\"one\"}");
    Host h = api.env.getHosts().stream().filter(x -> x.getId().equals("rh")).findFirst().get();
    h.asConfig().set("name", "two");
    api.env.updateHost(h);
    assertEquals("two", server.srv.getEnvironment().getHostById("rh", false).getName());

    Schema schema = api.getSchema("/api/schema/Host");
    assertNotNull(schema.get("agentHome"));

    // server errors come back with their status and message
    try {
      // An unknown id reaches the client as an HttpException carrying status 500 and a message
      // naming the id.
      api.env.getProcess("NOSUCH");
      fail();
    } catch (HttpException e) {
      assertEquals(500, e.getResponseCode());
      assertTrue(e.getMessage(), e.getMessage().contains("NOSUCH"));
    }
  }
}
