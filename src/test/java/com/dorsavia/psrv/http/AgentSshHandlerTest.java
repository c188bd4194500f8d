/*
 * Drives an agent over SSH on the local machine: install, launch, crontab and stop, all through
 * the server's REST API. writeAgentJar() builds the agent jar from the compiled classes of the
 * agent launcher and places it where the server hands it out. crontab() runs the system crontab
 * command; the user's existing crontab is saved before the test and restored in a finally block.
 * The second test checks the error for a host whose agent is not connected.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import static org.junit.Assert.*;

/**
 * Installs, starts and stops an agent over SSH (the server on the same host: the agent takes its jars from the server's paths) on 127.0.0.1:22 (sshd with the key of the running ssh-agent, SSH_AUTH_SOCK).
 */
public class AgentSshHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  /** The agent jar the server hands out: the agent launcher's own classes. */
  private static void writeAgentJar(File jar) throws Exception {
    // Walks the directory holding AgentLauncher's compiled classes and copies the selected ones
    // into the jar.
    Path root = Path.of(AgentLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    jar.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
         Stream<Path> s = Files.walk(root)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        // Separators are normalised to "/" so the regex also matches on Windows paths.
        String name = root.relativize(p).toString().replace('\\', '/');
        // Only .class files directly inside the fmk2/agent, launchutils and psrv/common packages
        // are copied; [^/]* keeps subpackages out.
        if (Files.isRegularFile(p) && name.matches("com/dorsavia/(fmk2/agent|launchutils|psrv/common)/[^/]*\\.class")) {
          out.putNextEntry(new ZipEntry(name));
          out.write(Files.readAllBytes(p));
        }
      }
    }
  }

  /**
   * Merges stderr into the output and returns it only when crontab exits with 0; otherwise it
   * returns null, for instance for "-l" when the user has no crontab.
   */
  private static String crontab(String... args) throws Exception {
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of("crontab"));
    cmd.addAll(java.util.List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return p.waitFor() == 0 ? out : null;
  }

  @Test
  public void installLaunchStopAndCrontab() throws Exception {
    File agentHome = new File(server.home, "sshAgent");
    // The agent jar is written to boot/psrv-agent.jar in the server's jar cache before the upload
    // asks for it.
    writeAgentJar(new File(server.opt.getPsrvJarCache(), "boot/psrv-agent.jar"));
    // an agent started without -hostId names its host after the machine
    String hostId = java.net.InetAddress.getLocalHost().getHostName().toLowerCase();
    WebServerRule.Client admin = server.admin();
    // The host gets an agent home under the server home, localhost as the address the agent should
    // call back on, and a default route to 127.0.0.1.
    admin.ok(admin.post("/api/env/host", "{\"id\":\"" + hostId + "\",\"agentHome\":\"" + agentHome + "\",\"psrvHost\":\"localhost\","
        + "\"route\":[{\"network\":\"default\",\"address\":\"127.0.0.1\"}]}"));

    // The Java version check runs over SSH and returns a JSON string with the version output.
    String version = Json.MAP.readValue(admin.ok(admin.post("/api/agent/testJavaVersion?hostId=" + hostId, "")), String.class);
    assertTrue(version, version.contains("version"));

    // before the upload there is no agent script to run: the command's output comes back with status 520
    java.net.http.HttpResponse<String> none = admin.post("/api/agent/stopAgent?hostId=" + hostId, "");
    assertEquals(520, none.statusCode());
    // The body carries the failed command's output, which mentions the missing var/agent script.
    assertTrue(none.body(), none.body().contains("var/agent"));
    assertEquals("\"OK\"", admin.ok(admin.post("/api/agent/uploadAgent?hostId=" + hostId, "")));
    String script = new String(Files.readAllBytes(new File(agentHome, "var/agent").toPath()));
    // The uploaded script starts the agent against localhost on the server's HTTP port.
    assertTrue(script, script.contains("-host localhost -port " + server.opt.getHttpPort() + " "));
    assertTrue(new File(agentHome, "var/agent").canExecute());
    assertTrue(new File(agentHome, "var/jars/agent.jar").length() > 0);

    // The current crontab, or null if there is none, so finally can restore exactly that state.
    String saved = crontab("-l");
    try {
      admin.ok(admin.post("/api/agent/launchAgent?hostId=" + hostId, ""));
      // Polls up to 60 times at 500ms until the launched agent has a session with the server.
      for (int i = 0; i < 60 && server.srv.getAgentManager().getSessionForHostId(hostId) == null; i++) Thread.sleep(500);
      assertNotNull("agent did not connect", server.srv.getAgentManager().getSessionForHostId(hostId));

      Map<String, Object> cron = admin.json("/api/agent/crontabSettings?hostId=" + hostId);
      String sample = (String) cron.get("sampleCronTab");
      // The suggested crontab line runs the agent script's check command under bash.
      assertTrue(sample, sample.contains("bash " + agentHome + "/var/agent check"));
      // Posting the sample installs it as the user's crontab, which crontab -l must then show.
      admin.ok(admin.post("/api/agent/crontab?hostId=" + hostId, sample));
      assertTrue(crontab("-l").contains(agentHome + "/var/agent check"));

      admin.ok(admin.post("/api/agent/stopAgent?hostId=" + hostId, ""));
      // Polls until the session is gone after the stop request.
      for (int i = 0; i < 60 && server.srv.getAgentManager().getSessionForHostId(hostId) != null; i++) Thread.sleep(500);
      assertNull(server.srv.getAgentManager().getSessionForHostId(hostId));
    } finally {
      // If a pid file is left behind, the agent is stopped directly through its script.
      if (new File(agentHome, "var/agent.pid").exists()) new ProcessBuilder("bash", agentHome + "/var/agent", "stop").start().waitFor();
      // With no saved crontab the user's crontab is removed; otherwise the saved text is
      // reinstalled from a temporary file.
      if (saved == null) crontab("-r");
      else {
        Path f = Files.createTempFile("crontab", "");
        Files.write(f, saved.getBytes());
        crontab(f.toString());
        Files.delete(f);
      }
    }
  }

  @Test
  public void crontabOfHostWithoutAgent() throws Exception {
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/env/host", "{\"id\":\"offline\",\"name\":\"offline\"}"));
    // The host exists but has no connected agent, so setting its crontab fails with 500 and names
    // the host.
    java.net.http.HttpResponse<String> r = admin.post("/api/agent/crontab?hostId=offline", "# none\n");
    assertEquals(500, r.statusCode());
    assertTrue(r.body(), r.body().contains("Agent not connected: offline"));
  }
}
