/*
 * Drives the HTTP server started by WebServerRule through what agents, launchers and installers
 * fetch: boot properties, generated shell, batch and PowerShell scripts, the icon, the launcher
 * jar, host quick-add, JDK lookup and launch info. Both tests share one server, so hosts,
 * processes and settings added by one stay visible to the other. Scripts are checked by substring,
 * mostly for the host and port the client called. The second test adds host localhost before it
 * places a process on it.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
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
    // The home path is URL-encoded (%2F for /) and must come back decoded in the agent's argument
    // line, after the agent port rather than the HTTP port.
    Properties boot = props(c.ok(c.get("/boot?host=127.0.0.1&home=%2Ftmp%2Fagent&hostId=h7")));
    assertEquals("-host 127.0.0.1 -port " + server.opt.getAgentPort() + " -home /tmp/agent -hostId h7", boot.getProperty("args"));
    assertEquals("com.dorsavia.agent.Agent", boot.getProperty("mainClass"));
    assertNotNull(props(c.ok(c.get("/remote-boot"))).getProperty("mainClass"));
    // The launcher boot reply lists no processes here, so its process.len is 0.
    assertEquals("0", props(c.ok(c.get("/launcher-boot"))).getProperty("process.len"));

    // scripts carry the address the client used
    String agent = c.ok(c.get("/api/download/agent.sh"));
    // The expected host and port must be present, and no %HOST% placeholder may be left in the
    // script.
    assertTrue(agent, agent.contains("-host 127.0.0.1 -port " + port + " "));
    assertFalse(agent.contains("%HOST%"));
    assertTrue(c.ok(c.get("/api/install-agent.sh")).contains("http://127.0.0.1:" + port + "/api/download/agent.jar"));
    String gui = c.ok(c.get("/api/download/start-gui.sh"));
    assertTrue(gui, gui.contains("-host 127.0.0.1 -port " + port + " -network default"));
    HttpResponse<String> bat = c.get("/api/download/install-gui.bat");
    // The batch installer names both the shortcut and the download after the environment, which is
    // TEST here.
    assertTrue(bat.body(), bat.body().contains("start-gui.bat") && bat.body().contains("H3 TEST.lnk"));
    assertTrue(bat.headers().firstValue("content-disposition").get().contains("install-gui-TEST.bat"));
    // The icon is binary, so it is fetched as bytes; the two checks match the ICO header, where
    // the first field is a reserved zero and the type at offset 2 is 1 for an icon.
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

  /** What GUI launchers, the CLI (run, env host add) and an admin's browser fetch besides the boot properties. */
  @Test
  public void launcherFilesToolsAndHosts() throws Exception {
    WebServerRule.Client c = server.client(), admin = server.admin();
    // Both Windows launchers must point at this server's launcher jar URL and pass its host and
    // HTTP port.
    for (String s : new String[]{"start-gui.bat", "start-h3.bat"}) {
      String bat = c.ok(c.get("/api/download/" + s));
      assertTrue(bat, bat.contains(server.url("/api/download/launcher.jar")) && bat.contains("-host 127.0.0.1 -port " + server.opt.getHttpPort() + " "));
    }
    assertTrue(c.ok(c.get("/api/download/install-gui.sh")).contains("\"" + server.url("/api/download/start-gui.sh") + "\""));
    HttpResponse<String> ps1 = c.get("/api/download/install-gui.ps1");
    assertTrue(ps1.body(), ps1.body().contains("'" + server.url("/api/download/start-gui.ps1") + "'") && ps1.body().contains("H3 TEST.lnk"));
    assertTrue(ps1.headers().firstValue("content-disposition").get().contains("install-gui-TEST.ps1"));
    // The jar is served under two paths; each copy must contain the RemoteLauncher class and name
    // it as Main-Class in its manifest.
    for (String p : new String[]{"/api/download/launcher.jar", "/download/launcher.jar"}) {
      byte[] jar = c.http.send(HttpRequest.newBuilder(URI.create(server.url(p))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
      try (java.util.jar.JarInputStream j = new java.util.jar.JarInputStream(new java.io.ByteArrayInputStream(jar))) {
        boolean found = false;
        for (java.util.jar.JarEntry e; (e = j.getNextJarEntry()) != null; ) found |= e.getName().equals("com/dorsavia/launcher/RemoteLauncher.class");
        assertTrue(found && "com.dorsavia.launcher.RemoteLauncher".equals(j.getManifest().getMainAttributes().getValue("Main-Class")));
      }
    }

    // env host add: the name must resolve unless -noCheck; a default route unless -noDefaultNetwork
    admin.ok(admin.post("/api/env/host/quickAdd", "{\"check\":\"true\",\"noDefaultNetwork\":\"true\",\"hostname\":\"localhost\"}"));
    assertEquals(List.of(), admin.json("/api/env/host/localhost").get("route"));
    // Names under .invalid never resolve, so the checked add fails with 500; the unchecked add
    // below succeeds and gets one default route whose address is the host name.
    assertEquals(500, admin.post("/api/env/host/quickAdd", "{\"check\":\"true\",\"noDefaultNetwork\":\"false\",\"hostname\":\"pc9.invalid\"}").statusCode());
    admin.ok(admin.post("/api/env/host/quickAdd", "{\"check\":\"false\",\"noDefaultNetwork\":\"false\",\"hostname\":\"pc9.invalid\"}"));
    assertEquals(List.of(Map.of("network", "default", "address", "pc9.invalid")), admin.json("/api/env/host/pc9.invalid").get("route"));

    // the JDK to fetch, from the tools archives; what "run <process>" launches
    java.io.File zulu = new java.io.File(server.home, "zulu11.50.19-ca-jdk11.0.12-linux_x64.zip");
    java.nio.file.Files.write(zulu.toPath(), new byte[1]);
    com.dorsavia.psrv.tools.repo.ArchiveInfo jdk = server.srv.web.getTools().installArchive(zulu);
    assertEquals("11.0.12", c.ok(c.get("/api/whichJDK?system=linux-x64")));
    // The process sits on host localhost, added above, and asks for JDK 11, so the lookup by
    // processId gives the same 11.0.12.
    String tool = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Tool\",\"type\":\"JAVA_GENERIC\","
        + "\"hostId\":\"localhost\",\"mainClass\":\"demo.Main\",\"jdkVersion\":11}")), Map.class).get("id");
    assertEquals("11.0.12", c.ok(c.get("/api/whichJDK?system=linux-x64&processId=" + tool)));
    Properties info = props(admin.ok(admin.get("/boot/launchInfo/" + tool)));
    assertTrue(info.toString(), "demo.Main".equals(info.getProperty("mainClass")) && info.containsKey("classpath"));
    // Removed again so the installed archive does not stay in the tools of the shared server.
    server.srv.web.getTools().deleteArchive(jdk);

    assertEquals("PSRV", ((Map<?, ?>) Json.MAP.readValue(admin.ok(admin.get("/api/psrvRuns")), List.class).get(0)).get("processId"));
    admin.ok(admin.post("/api/boot/forceBoot", ""));
    assertTrue(server.boot.isForceBoot());
  }
}
