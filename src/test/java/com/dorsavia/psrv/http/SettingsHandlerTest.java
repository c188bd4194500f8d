/*
 * Runs the settings, start-script, environment-manager and CLI endpoints over HTTP against one
 * server that WebServerRule starts for the whole class. Before each test the extracted start
 * script is replaced by a shell line that appends its arguments to reboot.txt. A requested reboot
 * therefore becomes a file that awaitReboot polls for, and the server is not restarted. Assertions
 * check both the live options on server.opt and the persisted config.xml. Users, environments and
 * settings that one test creates stay on the shared server for the tests that run after it.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.cli.Cli;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.util.appctx.DefaultAppContext;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;

public class SettingsHandlerTest {
  /**
   * Class rule: the server is launched once before the first test and disposed after the last one.
   */
  @ClassRule
  public static final WebServerRule server = new WebServerRule();
  /**
   * Exists only once the fake start script has run at least once since the last fakeStartScript.
   */
  private File rebootLog;

  /** The start script the server extracted is replaced by one that records its arguments instead of restarting. */
  @Before
  public void fakeStartScript() throws Exception {
    rebootLog = new File(server.home, "reboot.txt");
    // Removes a log left by an earlier test's reboot, which would otherwise satisfy awaitReboot at
    // once.
    rebootLog.delete();
    File script = new File(server.home, "psrv");
    // Fails early if the extracted script does not contain the word reboot, before the script is
    // overwritten.
    assertTrue(new String(Files.readAllBytes(script.toPath())).contains("reboot"));
    // When the server runs the script with the single argument reboot, reboot.txt ends up holding
    // just that word.
    Files.write(script.toPath(), "echo \"$@\" >> reboot.txt\n".getBytes());
  }

  /**
   * Polls up to 100 times at 100 ms, about ten seconds, then returns the trimmed log, or null if
   * no reboot happened; null then fails the equality with "reboot".
   */
  private String awaitReboot() throws Exception {
    for (int i = 0; i < 100 && !rebootLog.exists(); i++) Thread.sleep(100);
    return rebootLog.exists() ? new String(Files.readAllBytes(rebootLog.toPath())).trim() : null;
  }

  /**
   * Reads config.xml as text, so the checks below are plain substring matches on the persisted
   * file.
   */
  private String configXml() throws Exception {
    return new String(Files.readAllBytes(new File(server.home, "config.xml").toPath()));
  }

  @Test
  public void settingsAndReboot() throws Exception {
    WebServerRule.Client admin = server.admin();
    // The whole settings map is fetched once, then changed field by field and posted back
    // complete.
    Map<String, Object> settings = admin.json("/api/settings");
    assertEquals(server.opt.getHttpPort(), settings.get("httpPort"));
    assertEquals("TEST", settings.get("env"));

    // a setting without reboot is applied and persisted at once
    settings.put("replyTo", "ops@example.org");
    // The response body is the saved settings, parsed back into a map.
    Map<?, ?> res = Json.MAP.readValue(admin.ok(admin.post("/api/settings", Json.MAP.writeValueAsString(settings))), Map.class);
    assertEquals("ops@example.org", res.get("replyTo"));
    assertEquals("ops@example.org", server.opt.getReplyTo());
    assertTrue(configXml().contains("ops@example.org"));
    // The 300 ms pause gives a reboot time to start; a missing log afterwards shows that no reboot
    // was requested.
    Thread.sleep(300);
    assertFalse(rebootLog.exists());

    // one that needs a reboot is persisted, then the start script reboots the server
    settings.put("remoteRepositoryBranch", "release");
    admin.ok(admin.post("/api/settings", Json.MAP.writeValueAsString(settings)));
    assertEquals("reboot", awaitReboot());
    assertTrue(configXml().contains("release"));

    // a user without CONFIG_PSRV cannot change them
    assertEquals(403, server.client().post("/api/settings", "{}").statusCode());
  }

  @Test
  public void passwordsHiddenFromNonAdmins() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<String, Object> settings = admin.json("/api/settings");
    settings.put("smtpAuthPassword", "mail-pw");
    admin.ok(admin.post("/api/settings", Json.MAP.writeValueAsString(settings)));
    assertEquals("mail-pw", admin.json("/api/settings").get("smtpAuthPassword"));

    // Creates a second user who holds only CONFIG_PSRV and has a temporary password, so the next
    // checks run without admin rights.
    admin.ok(admin.post("/api/env/user", "{\"login\":\"ops\",\"permissions\":[\"CONFIG_PSRV\"],\"tmpPassword\":\"Start-123\"}"));
    WebServerRule.Client ops = server.client();
    ops.ok(ops.form("/api/login", "login=ops&password=Start-123"));
    Map<String, Object> seen = ops.json("/api/settings");
    // The non-admin sees the PasswordUtil.HIDDEN placeholder instead of the stored password.
    assertEquals(PasswordUtil.HIDDEN, seen.get("smtpAuthPassword"));
    // posting the settings back with another change keeps the hidden password
    seen.put("mailRecipients", "ops@example.org");
    ops.ok(ops.post("/api/settings", Json.MAP.writeValueAsString(seen)));
    assertEquals("ops@example.org", server.opt.getMailRecipients());
    // The placeholder posted back is not stored as the password; the earlier value survives.
    assertEquals("mail-pw", server.opt.getSmtpAuthPassword());
  }

  @Test
  public void rebootWithVersion() throws Exception {
    WebServerRule.Client admin = server.admin();
    File jars = new File(server.home, "var/jars");
    jars.mkdirs();
    // A one-byte file is enough for the server to list this name as a jar it can reboot with.
    Files.write(new File(jars, "psrv-9.9.jar").toPath(), new byte[1]);
    admin.ok(admin.post("/api/rebootWithVersion?version=psrv-9.9.jar", ""));
    assertEquals("reboot", awaitReboot());
    // The chosen jar name is written to var/psrv-version in the home before the reboot.
    assertEquals("psrv-9.9.jar", new String(Files.readAllBytes(new File(server.home, "var/psrv-version").toPath())));

    Map<String, Object> versions = admin.json("/api/startScript/versions");
    assertEquals("psrv-9.9.jar", versions.get("currentVersion"));
  }

  @Test
  public void startScriptAndCrontab() throws Exception {
    WebServerRule.Client admin = server.admin();
    // On the test server the start script is extracted, but no crontab is installed yet.
    Map<String, Object> st = admin.json("/api/startScript");
    assertEquals(true, st.get("scriptExtracted"));
    assertEquals(false, st.get("crontabInstalled"));
    String sample = (String) st.get("sampleCronTab");
    // The sample line calls the extracted script with the check argument, using the home's
    // absolute path; the assertion message is the sample itself.
    assertTrue(sample, sample.contains("bash " + server.home.getAbsolutePath() + "/psrv check"));
    // Posting the sample back as the crontab body installs it, and the reply reports the new
    // state.
    Map<?, ?> after = Json.MAP.readValue(admin.ok(admin.post("/api/startScript/crontab", sample)), Map.class);
    assertEquals(true, after.get("crontabInstalled"));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void environmentsManager() throws Exception {
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/envManager?name=OTHER", ""));
    // Duplicates OTHER under the name COPY.
    admin.ok(admin.post("/api/envManager/duplicate/OTHER/COPY", ""));
    Map<String, Object> envs = admin.json("/api/envManager");
    assertTrue(envs.toString(), envs.keySet().containsAll(java.util.Arrays.asList("TEST", "OTHER", "COPY")));
    // Deleting TEST, the environment the server runs on, returns 500, while COPY below can be
    // deleted.
    assertEquals(500, admin.method("DELETE", "/api/envManager/TEST", "").statusCode());
    admin.ok(admin.method("DELETE", "/api/envManager/COPY", ""));
    assertFalse(admin.json("/api/envManager").containsKey("COPY"));

    // export an environment as a zip and import it under another name
    Map<String, Object> export = admin.json("/api/envManager/export/OTHER");
    // The shared http client is used directly because the Client helpers read bodies only as
    // strings, and the zip must stay binary.
    byte[] zip = admin.http.send(HttpRequest.newBuilder(URI.create(server.url("/api/envManager/download/" + export.get("fileName")))).build(),
        java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body();
    // Zip archives begin with the letters PK, so the first byte is 'P'.
    assertEquals('P', zip[0]);
    HttpRequest imp = HttpRequest.newBuilder(URI.create(server.url("/api/envManager/import?name=IMPORTED")))
        .POST(HttpRequest.BodyPublishers.ofByteArray(zip)).build();
    assertEquals(200, admin.http.send(imp, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode());
    assertTrue(admin.json("/api/envManager").containsKey("IMPORTED"));

    // switching persists the new environment and reboots
    admin.ok(admin.post("/api/envManager/switch/OTHER", ""));
    assertEquals("reboot", awaitReboot());
    assertTrue(configXml(), configXml().contains("OTHER"));
  }

  @Test
  public void cliSettingsUninstallAndEnvObjects() throws Exception {
    WebServerRule.Client admin = server.admin();
    // The CLI keeps its host, port and login state under this folder, so the calls below build on
    // one another.
    File cli = new File(server.home, "cli");
    Cli.exec(cli, "host", "127.0.0.1");
    Cli.exec(cli, "config", "port", String.valueOf(server.opt.getHttpPort()));
    Cli.exec(cli, "login", "admin", "admin");
    // `server settings k=v` posts every setting back with these changed; the next start reads them from config.xml
    Cli.exec(cli, "server", "settings", "enableMailNotifications=true", "mailRecipients=cli@example.org");
    assertTrue(server.opt.isEnableMailNotifications());
    // Parses the options again from the home folder, as a restarted server would, which shows the
    // CLI changes reached config.xml.
    CSOptions next = CSOptions.initFromArgs(new DefaultAppContext(), new String[] {"-home", server.home.getPath()});
    assertEquals("cli@example.org", next.getMailRecipients());
    assertEquals(server.opt.getHttpPort(), next.getHttpPort());

    // `server uninstall` removes the installed distribution and commits the removal
    String cid = String.valueOf(Json.MAP.readValue(admin.ok(admin.post("/api/workspace/package?id=hpk", "")), Map.class).get("id"));
    admin.ok(admin.post("/api/workspace/packageClone/" + cid + "/publish", "{\"version\":\"1.0\"}"));
    String did = String.valueOf(Json.MAP.readValue(admin.ok(admin.post("/api/workspace/distribClone?id=hd", "")), Map.class).get("id"));
    admin.ok(admin.post("/api/workspace/distribClone/" + did, "{\"name\":\"hd\",\"distributionId\":\"hd\",\"packageRule\":[{\"packageId\":\"hpk\",\"version\":\"1.0\"}]}"));
    admin.ok(admin.post("/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"1.0.0\"}"));
    admin.ok(admin.post("/api/repository/distribution/hd/install2", "{\"version\":\"1.0.0\"}"));
    File dir = new File(server.srv.getEnvironment().getDir(), "distribs/hd");
    assertTrue(dir.exists());
    // Uninstalls the distribution through the CLI, passing -nextVersion with the installed
    // version.
    Cli.exec(cli, "server", "uninstall", "-nextVersion", "1.0.0");
    assertNull(server.srv.getEnvironment().getInstalledDistrib());
    assertFalse(dir.exists());
    // With limit=1 only the newest commit of the environment history is returned, so the uninstall
    // must be the last change.
    assertTrue(admin.ok(admin.get("/api/history/env/commits?limit=1")).contains("Uninstall distribution hd"));

    // the settings object, durations in ms, posted back with a change
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"killDelay\":\"2s\"}"));
    Map<String, Object> obj = admin.json("/api/env/settings/obj");
    // The settings object reports durations in milliseconds: 2s reads back as 2000.
    assertEquals(2000, obj.get("killDelay"));
    obj.put("xmx", "768m");
    // The response echoes the saved object, including the changed xmx.
    assertEquals("768m", Json.MAP.readValue(admin.ok(admin.post("/api/env/settings/obj", Json.MAP.writeValueAsString(obj))), Map.class).get("xmx"));
    assertEquals(2000, server.srv.getEnvironment().getSettings().getKillDelay());
    assertTrue(new String(Files.readAllBytes(new File(server.srv.getEnvironment().getDir(), "settings.xml").toPath())).contains("xmx=\"768m\""));

    // another environment's info, read and posted back with a new color, lands in its env.xml
    admin.ok(admin.post("/api/envManager?name=PAINT", ""));
    Map<String, Object> info = admin.json("/api/envManager/edit/PAINT");
    info.put("color", "teal");
    admin.ok(admin.post("/api/envManager/edit/PAINT", Json.MAP.writeValueAsString(info)));
    // The info map carries the path of the environment's env.xml in its file field.
    String xml = new String(Files.readAllBytes(new File((String) info.get("file")).toPath()));
    assertTrue(xml, xml.contains("teal") && xml.contains("modelVersion"));
    // The active environment's color is untouched by editing PAINT.
    assertNotEquals("teal", server.srv.getEnvironment().getInfo().getColor());
  }
}
