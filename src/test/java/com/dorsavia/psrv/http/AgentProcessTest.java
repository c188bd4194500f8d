/*
 * Runs real Java processes through an agent and checks what the server reports about them over its
 * REST API. One WebServerRule is shared by both tests, so settings and registered processes
 * persist between them, while an agent resource is set up around each test. Each test writes a
 * small Java source into the server home and registers it as a JAVA_GENERIC process, which the
 * source launcher runs without a separate compile. The process is started, exercised through
 * monitoring, logs, dumps, logging, mail and file endpoints, and stopped. status() and await()
 * poll the process status endpoint between steps.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.KillResponseImpl;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.util.Dispose;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

/** Runs a process through an agent started from the server's own boot properties. */
public class AgentProcessTest {
  /**
   * A class rule, so both tests see the same server state, including processes registered by the
   * other test.
   */
  @ClassRule
  public static final WebServerRule server = new WebServerRule();
  /**
   * A per-test rule, so the agent is set up before and torn down after each test method.
   */
  @Rule
  public final ExternalResource agent = server.agent();

  private String status(WebServerRule.Client c, String id) throws Exception {
    // String.valueOf turns a missing status into "null" instead of throwing, so await() keeps
    // polling.
    return String.valueOf(c.json("/api/env/process/" + id + "/status").get("status"));
  }

  private void await(WebServerRule.Client c, String id, String want) throws Exception {
    // Up to 60 polls at 500ms, about 30 seconds; the final assertEquals reports the last status
    // seen if it never matched.
    for (int i = 0; i < 60 && !want.equals(status(c, id)); i++) Thread.sleep(500);
    assertEquals(want, status(c, id));
  }

  @Test
  public void startStopThroughAgent() throws Exception {
    File src = new File(server.home, "Sleeper.java");
    // The sleeper prints one plain line, one WARN line and one ERROR line, then sleeps 600000ms so
    // it stays up until it is killed.
    Files.write(src.toPath(), ("public class Sleeper { public static void main(String[] a) throws Exception {"
        + " System.out.println(\"sleeper up\\nWARN disk low\\nERROR feed down\"); Thread.sleep(600000); } }").getBytes());
    WebServerRule.Client admin = server.admin();
    // the sleeper ignores a polite stop: kill it soon
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"killDelay\":\"1s\"}"));
    // With the JDK source launcher as main class and the .java path as its argument, the process
    // runs Sleeper.java directly from source.
    Map<?, ?> ps = Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Sleeper\",\"type\":\"JAVA_GENERIC\","
        + "\"hostId\":\"local\",\"mainClass\":\"com.sun.tools.javac.launcher.Main\",\"args\":\"" + src.getPath() + "\"}")), Map.class);
    String id = (String) ps.get("id");
    // a stop that waits for a process that never ran finds it stopped
    assertTrue(admin.ok(admin.post("/api/env/process/startStop", "{\"action\":\"STOP\",\"processIds\":[\"" + id + "\"],\"wait\":true}"))
        .contains("\"aborted\":[]"));

    admin.ok(admin.post("/api/env/process/" + id + "/agent/start", ""));
    await(admin, id, "up");
    assertTrue(admin.ok(admin.get("/api/monitor/tree")).contains("Sleeper"));
    // A client without the admin login, used for the monitoring endpoints.
    WebServerRule.Client prtg = server.client();
    String summary = prtg.ok(prtg.get("/api/monitor/prtg"));
    assertTrue(summary, summary.contains("prtg"));
    assertTrue(prtg.ok(prtg.get("/api/monitor/processStatus")).contains("up"));
    // the output may reach the log a moment after the process is up
    String warns = "";
    // Polls up to 20 times, sleeping 500ms after each try, until the warnings log for the process
    // is non-empty.
    for (int i = 0; i < 20 && warns.isEmpty(); i++, Thread.sleep(500)) warns = admin.ok(admin.get("/api/log/warns/" + id));
    // The WARN line must appear among the warnings and the ERROR line must not; errors are checked
    // separately next.
    assertTrue(warns, warns.contains("disk low") && !warns.contains("feed down"));
    assertTrue(admin.ok(admin.get("/api/log/errors/" + id)).contains("feed down"));
    // the agent attaches its monitor to the running JVM shortly after the start
    java.net.http.HttpResponse<String> dumpRes = null;
    // Retries up to 40 times at 500ms while the thread dump request is not 200; the last response
    // is kept so ok() can report it if all tries fail.
    for (int i = 0; i < 40 && (dumpRes = admin.post("/api/agent/process/threadDump/" + id, "")).statusCode() != 200; i++) Thread.sleep(500);
    admin.ok(dumpRes);
    // the dump is written next to the run's output on the agent host and read back as a remote file
    List<?> dumps = null;
    // The thread dump shows up in the details of run 1, the first run of this process, once the
    // agent has reported it.
    for (int i = 0; i < 20 && (dumps == null || dumps.isEmpty()); i++, Thread.sleep(500))
      dumps = (List<?>) admin.json("/api/run/" + id + "/1").get("threadDumps");
    assertEquals(1, dumps.size());
    // The dump's path goes into a query parameter, so it is URL-encoded before being read back as
    // a remote file.
    String dump = admin.ok(admin.get("/api/remote/file/local/" + id + "/1?path=" + java.net.URLEncoder.encode((String) ((Map<?, ?>) dumps.get(0)).get("path"), "UTF-8")));
    assertTrue(dump, dump.contains("Sleeper.main"));

    // log levels reach the running process as its logging.properties
    admin.ok(admin.post("/api/env/process/" + id + "/addLoggers?loggers=com.acme,org.foo&level=DEBUG", ""));
    // Setting the levels returns the resulting level map, which must contain both loggers at
    // DEBUG.
    assertEquals(Map.of("com.acme", "DEBUG", "org.foo", "DEBUG"), Json.MAP.readValue(admin.ok(admin.post("/api/env/process/" + id
        + "/logLevels", "{\"com.acme\":\"DEBUG\",\"org.foo\":\"DEBUG\"}")), Map.class));
    // After a logger is removed, the agent rewrites logging.properties in the run directory, which
    // is polled for next.
    admin.ok(admin.post("/api/env/process/" + id + "/removeLoggers?loggers=org.foo", ""));
    String files = "";
    for (int i = 0; i < 20 && !files.contains("logging.properties"); i++, Thread.sleep(500))
      files = admin.ok(admin.get("/api/remote/listFiles/" + id));
    assertTrue(files, files.contains("logging.properties"));

    // heap dump through the agent, then listed for the run
    Map<?, ?> heap = Json.MAP.readValue(admin.ok(admin.post("/api/heapDump/PROCESS/" + id, "")), Map.class);
    assertNotNull(heap.toString(), heap.get("path"));
    // The heap dump listing for run 1 must contain the path returned when the dump was taken.
    assertTrue(admin.ok(admin.get("/api/heapDump/PROCESS/" + id + "/1")).contains(String.valueOf(heap.get("path"))));
    admin.ok(admin.post("/api/agent/jmx/connect/" + id, ""));
    admin.ok(admin.post("/api/agent/jmx/disconnect/" + id, ""));
    server.srv.getContext().setRunDir(server.home.getPath()); // the server's dump goes to its run dir, "." by default
    admin.ok(admin.post("/api/psrv/threadDump", ""));

    admin.ok(admin.post("/api/env/process/" + id + "/agent/stop", ""));
    await(admin, id, "stopped");
    // The process was started only once, so exactly one run is recorded.
    List<?> runs = Json.MAP.readValue(admin.ok(admin.get("/api/run/" + id)), List.class);
    assertEquals(1, runs.size());
    // The stdout path of run 1 is read from the run details and then fetched through the agent
    // output endpoint.
    String stdout = (String) ((Map<?, ?>) admin.json("/api/run/" + id + "/1").get("stdout")).get("path");
    String out = admin.ok(admin.get("/api/agent/output/" + id + "?runId=1&fileName=" + java.net.URLEncoder.encode(stdout, "UTF-8")));
    assertTrue(out, out.contains("sleeper up"));
  }

  /** Selected, then all processes started and stopped as the web app does; meanwhile what a GUI desk, the CLI, an operator and a developer do. */
  @Test
  public void selectedAndAllProcesses() throws Exception {
    // A free port for a local SMTP server started by another test class; the mail future completes
    // with the message that server receives.
    int smtpPort = PsrvTest.getAvailablePorts(1)[0];
    CompletableFuture<String> mail = new CompletableFuture<>();
    java.lang.Process smtp = com.dorsavia.psrv.sched.FailureNotificationTest.startSmtp(smtpPort, mail);
    // Declared outside the try so the finally block can release it together with the SMTP process.
    SOAContext desk = null;
    try {
      File src = new File(server.home, "Napper.java");
      // The napper writes nap.txt with "zzz" in its working directory, prints a line, then sleeps
      // so it stays up.
      Files.write(src.toPath(), ("public class Napper { public static void main(String[] a) throws Exception { java.nio.file.Files.write("
          + "java.nio.file.Paths.get(\"nap.txt\"), \"zzz\".getBytes()); System.out.println(\"napper up\"); Thread.sleep(600000); } }").getBytes());
      WebServerRule.Client admin = server.admin();
      // an uptime over 0s is a warning for this process
      admin.ok(admin.method("PATCH", "/api/env/settings", "{\"killDelay\":\"1s\",\"Configuration\":[{\"item\":\"UNKNOWN.Napper\","
          + "\"targetIndicator\":\"uptime\",\"value\":\"0s\",\"result\":\"WARN\"}]}"));
      String id = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Napper\",\"type\":\"JAVA_GENERIC\","
          + "\"hostId\":\"local\",\"mainClass\":\"com.sun.tools.javac.launcher.Main\",\"args\":\"" + src.getPath() + "\"}")), Map.class).get("id");
      // A GUI_CONTAINER process is registered without a main class; it is only used for its
      // launcher config and to address the desk client.
      String gui = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Desk\",\"type\":\"GUI_CONTAINER\","
          + "\"hostId\":\"local\"}")), Map.class).get("id");
      // Starting the process must report no errors before waiting for it to come up.
      assertEquals(0, Json.MAP.readValue(admin.ok(admin.post("/api/processes/start", "[\"" + id + "\"]")), Map.class).get("errorCount"));
      await(admin, id, "up");

      // a GUI client reads its config without login; the server can kill it
      WebServerRule.Client anon = server.client();
      // The launcher config of the GUI process names that process; asking for the config of the
      // JAVA_GENERIC process gives 500.
      assertTrue(anon.ok(anon.get("/launcher-config/" + gui)).contains("processId=\"" + gui + "\""));
      assertEquals(500, anon.get("/launcher-config/" + id).statusCode());
      // The desk connects to the agent port under the id gui + "-1-admin", the same id the kill
      // request below targets.
      desk = new SOAContextBuilder().processId(gui + "-1-admin").connectToSOA("127.0.0.1", server.opt.getAgentPort()).get();
      ((SOAContextImpl) desk).setRunDir(server.home.getPath()); // its thread dump before the kill goes to its run dir, "." by default
      CompletableFuture<Boolean> killed = new CompletableFuture<>();
      // The hook records whether the kill was forced and answers with an empty kill response.
      desk.registerKillHook(k -> {
        killed.complete(k.isForced());
        return Promise.of(KillResponseImpl::new);
      });
      admin.ok(admin.post("/api/killClient/" + gui + "-1-admin", ""));
      // The server's kill must reach the desk as a forced kill within 10 seconds.
      assertTrue(killed.get(10, TimeUnit.SECONDS));

      // the CLI's "get" and "rm" on the run directory
      Map<String, String> files = new HashMap<>();
      // Retries up to 40 times at 250ms until the zip of the run directory's *.txt files holds at
      // least one entry.
      for (int i = 0; i < 40 && files.isEmpty(); i++, Thread.sleep(250)) {
        byte[] zip = admin.http.send(HttpRequest.newBuilder(URI.create(server.url("/api/remote/getFile/" + id + "?&pattern=*.txt"))).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
          for (ZipEntry e; (e = z.getNextEntry()) != null; ) files.put(e.getName(), new String(z.readAllBytes()));
        }
      }
      assertEquals(Map.of("nap.txt", "zzz"), files);
      // Deletes run/nap.txt of the current run (runId -1); the same body is sent twice.
      String rm = "{\"runId\":-1,\"paths\":[\"run/nap.txt\"],\"processId\":null}";
      // The first delete succeeds; the second finds the file gone and reports it.
      assertEquals("{\"error\":null,\"index\":1}", admin.ok(admin.method("DELETE", "/api/remote/deleteFiles/" + id, rm)));
      assertTrue(admin.ok(admin.method("DELETE", "/api/remote/deleteFiles/" + id, rm)).contains("File does not exist"));

      // the operator acknowledges the uptime warning, once the run's details from the agent have refreshed the uptime
      String uptime = "", warn = "\"monitoringStatus\":\"WARN\"";
      // Each pass fetches the run details, which refreshes the uptime from the agent, then reads
      // the uptime node until it shows WARN.
      for (int i = 0; i < 40 && !uptime.contains(warn); i++, Thread.sleep(250)) {
        admin.ok(admin.get("/api/run/" + id + "/1"));
        uptime = admin.ok(admin.get("/api/monitor/tree?scope=UNKNOWN.Napper.uptime"));
      }
      assertTrue(uptime, uptime.contains(warn) && uptime.contains("\"acked\":false"));
      // Acknowledges the WARN alert on the uptime indicator of UNKNOWN/Napper; the response must
      // then show it acked.
      String acked = admin.ok(admin.form("/api/monitor/ackAlerts/UNKNOWN/Napper", "targetIndicator=uptime&level=WARN"));
      assertTrue(acked, acked.contains("\"acked\":true"));

      admin.ok(admin.post("/api/processes/stop", "[\"" + id + "\"]"));
      await(admin, id, "stopped");
      String success = "{\"success\":true}";
      // startAll and stopAll go through the agent and each answer with success, after which the
      // napper's status follows.
      assertEquals(success, admin.ok(admin.post("/api/agent/process/startAll", "")));
      await(admin, id, "up");
      assertEquals(success, admin.ok(admin.post("/api/agent/process/stopAll", "")));
      await(admin, id, "stopped");

      // a developer's crash mail of the first run (the debug routes of -Dpsrv.devMode=true), linking the files it wrote
      server.srv.web.app.scan(new DebugHandler(server.srv, server.srv.web.app));
      // Points mail at the local SMTP port without TLS and persists it; SERVER_URL is what the
      // links in the mail are built from.
      server.opt.updateAndPersist(Configs.fill(server.opt.toConfig(), Settings.SMTP_HOST, "127.0.0.1", Settings.SMTP_PORT, smtpPort,
          Settings.USE_TLSPROTOCOL, false, Settings.MAIL_RECIPIENTS, "ops@example.com", Settings.SERVER_URL, server.url("")));
      // Waits up to 20 seconds for the SMTP port to accept a connection, failing at once if the
      // SMTP process has died.
      for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(50)) {
        try (Socket s = new Socket("127.0.0.1", smtpPort)) {
          break;
        } catch (IOException e) {
          assertTrue("aiosmtpd not listening", smtp.isAlive() && System.currentTimeMillis() < end);
        }
      }
      // Asks for the crash mail of run 1; the message itself arrives through the mail future.
      assertEquals("ok", anon.ok(anon.get("/debug/mail/" + id + "/1")));
      String m = mail.get(20, TimeUnit.SECONDS);
      // The mail must carry the crash subject and a link to run 1's stdout log under the server
      // URL.
      assertTrue(m, m.contains("Subject: Napper crashed") && m.contains(server.url("/file/local/" + id + "/1/log/" + id + "-001-stdout-")));
    } finally {
      Dispose.dispose(desk);
      smtp.destroy();
    }
  }
}
