package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Runs a process through an agent started from the server's own boot properties. */
public class AgentProcessTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();
  private Process agent;

  @Before
  public void startAgent() throws Exception {
    agent = server.startAgent();
  }

  @After
  public void stopAgent() throws Exception {
    agent.descendants().forEach(ProcessHandle::destroyForcibly);
    agent.destroyForcibly().waitFor();
  }

  private String status(WebServerRule.Client c, String id) throws Exception {
    return String.valueOf(c.json("/api/env/process/" + id + "/status").get("status"));
  }

  private void await(WebServerRule.Client c, String id, String want) throws Exception {
    for (int i = 0; i < 60 && !want.equals(status(c, id)); i++) Thread.sleep(500);
    assertEquals(want, status(c, id));
  }

  @Test
  public void startStopThroughAgent() throws Exception {
    File src = new File(server.home, "Sleeper.java");
    Files.write(src.toPath(), ("public class Sleeper { public static void main(String[] a) throws Exception {"
        + " System.out.println(\"sleeper up\\nWARN disk low\\nERROR feed down\"); Thread.sleep(600000); } }").getBytes());
    WebServerRule.Client admin = server.admin();
    // the sleeper ignores a polite stop: kill it soon
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"killDelay\":\"1s\"}"));
    Map<?, ?> ps = Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Sleeper\",\"type\":\"JAVA_GENERIC\","
        + "\"hostId\":\"local\",\"mainClass\":\"com.sun.tools.javac.launcher.Main\",\"args\":\"" + src.getPath() + "\"}")), Map.class);
    String id = (String) ps.get("id");

    admin.ok(admin.post("/api/env/process/" + id + "/agent/start", ""));
    await(admin, id, "up");
    assertTrue(admin.ok(admin.get("/api/monitor/tree")).contains("Sleeper"));
    WebServerRule.Client prtg = server.client();
    String summary = prtg.ok(prtg.get("/api/monitor/prtg"));
    assertTrue(summary, summary.contains("prtg"));
    assertTrue(prtg.ok(prtg.get("/api/monitor/processStatus")).contains("up"));
    // the output may reach the log a moment after the process is up
    String warns = "";
    for (int i = 0; i < 20 && warns.isEmpty(); i++, Thread.sleep(500)) warns = admin.ok(admin.get("/api/log/warns/" + id));
    assertTrue(warns, warns.contains("disk low") && !warns.contains("feed down"));
    assertTrue(admin.ok(admin.get("/api/log/errors/" + id)).contains("feed down"));
    // the agent attaches its monitor to the running JVM shortly after the start
    java.net.http.HttpResponse<String> dumpRes = null;
    for (int i = 0; i < 40 && (dumpRes = admin.post("/api/agent/process/threadDump/" + id, "")).statusCode() != 200; i++) Thread.sleep(500);
    admin.ok(dumpRes);
    // the dump is written next to the run's output on the agent host and read back as a remote file
    List<?> dumps = null;
    for (int i = 0; i < 20 && (dumps == null || dumps.isEmpty()); i++, Thread.sleep(500))
      dumps = (List<?>) admin.json("/api/run/" + id + "/1").get("threadDumps");
    assertEquals(1, dumps.size());
    String dump = admin.ok(admin.get("/api/remote/file/local/" + id + "/1?path=" + java.net.URLEncoder.encode((String) ((Map<?, ?>) dumps.get(0)).get("path"), "UTF-8")));
    assertTrue(dump, dump.contains("Sleeper.main"));

    // log levels reach the running process as its logging.properties
    admin.ok(admin.post("/api/env/process/" + id + "/addLoggers?loggers=com.acme,org.foo&level=DEBUG", ""));
    assertEquals(Map.of("com.acme", "DEBUG", "org.foo", "DEBUG"), Json.MAP.readValue(admin.ok(admin.post("/api/env/process/" + id
        + "/logLevels", "{\"com.acme\":\"DEBUG\",\"org.foo\":\"DEBUG\"}")), Map.class));
    admin.ok(admin.post("/api/env/process/" + id + "/removeLoggers?loggers=org.foo", ""));
    String files = "";
    for (int i = 0; i < 20 && !files.contains("logging.properties"); i++, Thread.sleep(500))
      files = admin.ok(admin.get("/api/remote/listFiles/" + id));
    assertTrue(files, files.contains("logging.properties"));

    // heap dump through the agent, then listed for the run
    Map<?, ?> heap = Json.MAP.readValue(admin.ok(admin.post("/api/heapDump/PROCESS/" + id, "")), Map.class);
    assertNotNull(heap.toString(), heap.get("path"));
    assertTrue(admin.ok(admin.get("/api/heapDump/PROCESS/" + id + "/1")).contains(String.valueOf(heap.get("path"))));
    admin.ok(admin.post("/api/agent/jmx/connect/" + id, ""));
    admin.ok(admin.post("/api/agent/jmx/disconnect/" + id, ""));
    server.srv.getContext().setRunDir(server.home.getPath()); // the server's dump goes to its run dir, "." by default
    admin.ok(admin.post("/api/psrv/threadDump", ""));

    admin.ok(admin.post("/api/env/process/" + id + "/agent/stop", ""));
    await(admin, id, "stopped");
    List<?> runs = Json.MAP.readValue(admin.ok(admin.get("/api/run/" + id)), List.class);
    assertEquals(1, runs.size());
    String stdout = (String) ((Map<?, ?>) admin.json("/api/run/" + id + "/1").get("stdout")).get("path");
    String out = admin.ok(admin.get("/api/agent/output/" + id + "?runId=1&fileName=" + java.net.URLEncoder.encode(stdout, "UTF-8")));
    assertTrue(out, out.contains("sleeper up"));
  }
}
