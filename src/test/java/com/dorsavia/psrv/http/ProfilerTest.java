/*
 * Profiles a real process. It writes an async-profiler archive into the server's tools repository
 * and starts a busy-looping Java program as a process through the local agent. It then starts and
 * stops a CPU profile over the profiler API and checks that the tree report names the looping
 * method. The server lives for the class, while the agent rule runs around each test.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Profiles an agent's process with async-profiler fetched from the server's tools repository. */
public class ProfilerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();
  @Rule
  public final ExternalResource agent = server.agent();

  /** async-profiler in a tools repository, with the asprof stand-in and the library of the async-profiler jar. */
  public static void asprofArchive(Path toolsHome) throws Exception {
    // The archive path archives/<system>/async-profiler/3.0/async-profiler-3.0-<system>.zip and
    // the top folder inside it both come from SysUtil.getSystem(), so they match the machine
    // running the test.
    String sys = SysUtil.getSystem(), dir = "async-profiler-3.0-" + sys + "/";
    Path zip = toolsHome.resolve("archives/" + sys + "/async-profiler/3.0/async-profiler-3.0-" + sys + ".zip");
    Files.createDirectories(zip.getParent());
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip));
         InputStream so = ProfilerTest.class.getResourceAsStream("/linux-x64/libasyncProfiler.so")) {
      // The archive gets bin/asprof, copied from the stubs directory, and lib/libasyncProfiler.so,
      // read from the test classpath.
      z.putNextEntry(new ZipEntry(dir + "bin/asprof"));
      Files.copy(Path.of("stubs/async-profiler/bin/asprof"), z);
      z.putNextEntry(new ZipEntry(dir + "lib/libasyncProfiler.so"));
      so.transferTo(z);
    }
  }

  @Test
  public void profileThroughAgent() throws Exception {
    // The archive must be in place before the profile starts, because the profiler is fetched from
    // the tools repository.
    asprofArchive(server.opt.getToolsHome());
    File src = new File(server.home, "Spin.java");
    Files.write(src.toPath(), ("public class Spin { public static void main(String[] a) { long x = 0;"
        + " while (x >= 0) x += System.nanoTime() % 7; } }").getBytes());
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"killDelay\":\"1s\"}"));
    // The main class is the JDK source launcher with the .java file as its argument, so Spin is
    // compiled and run inside the process itself.
    String id = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process", "{\"name\":\"Spin\",\"type\":\"JAVA_GENERIC\","
        + "\"hostId\":\"local\",\"mainClass\":\"com.sun.tools.javac.launcher.Main\",\"args\":\"" + src.getPath() + "\"}")), Map.class).get("id");
    admin.ok(admin.post("/api/env/process/" + id + "/agent/start", ""));
    // Polls the status up to 60 times at 500 ms each, about 30 seconds in all, and carries on even
    // if the process never reports up.
    for (int i = 0; i < 60 && !"up".equals(admin.json("/api/env/process/" + id + "/status").get("status")); i++) Thread.sleep(500);
    Thread.sleep(2000); // let the launcher compile and start Spin

    // q is a format template where %s is the action, so startProfile gives
    // /api/profiler/startProfile?processType=process&processId=<id>.
    String q = "/api/profiler/%s?processType=process&processId=" + id;
    Map<?, ?> p = Json.MAP.readValue(admin.ok(admin.post(String.format(q, "startProfile") + "&outputType=tree&interval=1ms", "")), Map.class);
    // Starting returns pending; after about two seconds of sampling, the stop reply is no longer
    // pending.
    assertEquals(Boolean.TRUE, p.get("pending"));
    Thread.sleep(2000);
    String ids = "&runId=" + p.get("runId") + "&profileId=" + p.get("id");
    p = Json.MAP.readValue(admin.ok(admin.post(String.format(q, "stopProfile") + ids, "")), Map.class);
    assertNotEquals(Boolean.TRUE, p.get("pending"));
    // For tree output the report is named cpu-<processId>-tree.html.
    String html = admin.ok(admin.get(String.format(q, "getReport") + ids + "&fileName=cpu-" + id + "-tree.html"));
    assertTrue(html, html.contains("Spin.main"));
    assertTrue(admin.ok(admin.get(String.format(q, "getProfiles") + "&runId=" + p.get("runId"))).contains((String) p.get("id")));
  }
}
