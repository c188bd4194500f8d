package com.dorsavia.psrv.http;


import org.junit.ClassRule;
import org.junit.Test;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.*;

public class BootHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  private static Properties props(String s) throws Exception {
    Properties p = new Properties();
    p.load(new StringReader(s));
    return p;
  }

  @Test
  public void bootEndpointsAndScripts() throws Exception {
    WebServerRule.Client c = server.client();
    int port = server.opt.getHttpPort();
    Properties boot = props(c.ok(c.get("/boot?host=127.0.0.1&home=%2Ftmp%2Fagent&hostId=h7")));
    assertEquals("-host 127.0.0.1 -port " + server.opt.getAgentPort() + " -home /tmp/agent -hostId h7", boot.getProperty("args"));
    assertEquals("com.dorsavia.agent.Agent", boot.getProperty("mainClass"));
    assertNotNull(props(c.ok(c.get("/remote-boot"))).getProperty("mainClass"));
    assertEquals("0", props(c.ok(c.get("/launcher-boot"))).getProperty("process.len"));

    // scripts carry the address the client used
    String agent = c.ok(c.get("/api/download/agent.sh"));
    assertTrue(agent, agent.contains("-host 127.0.0.1 -port " + port + " "));
    assertFalse(agent.contains("%HOST%"));
    assertTrue(c.ok(c.get("/api/install-agent.sh")).contains("http://127.0.0.1:" + port + "/api/download/agent.jar"));
    String gui = c.ok(c.get("/api/download/start-gui.sh"));
    assertTrue(gui, gui.contains("-host 127.0.0.1 -port " + port + " -network default"));
    HttpResponse<String> bat = c.get("/api/download/install-gui.bat");
    assertTrue(bat.body(), bat.body().contains("start-gui.bat") && bat.body().contains("H3 TEST.lnk"));
    assertTrue(bat.headers().firstValue("content-disposition").get().contains("install-gui-TEST.bat"));
    HttpResponse<byte[]> ico = c.http.send(HttpRequest.newBuilder(URI.create(server.url("/api/download/icon.ico"))).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(0, ico.body()[0]);
    assertEquals(1, ico.body()[2]);
    assertNotNull(c.json("/api/app").get("version"));

    // a host route on the client's address selects the network of GUI scripts
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/env/host", "{\"id\":\"lan1\",\"route\":[{\"network\":\"office\",\"address\":\"127.0.0.1\"}]}"));
    assertTrue(c.ok(c.get("/api/download/start-gui.ps1")).contains("'-network', 'office'"));
  }
}
