/*
 * Tests the instance endpoints of the environment API on two servers that stay up for the whole
 * class: a plain server and one started with the SETUP setting set to CLIENT. The first test
 * publishes a module through a file system Ivy resolver and creates a CONTAINER process. It then
 * places an instance of the module in that process and works through the instance's config as JSON
 * and XML, its files and its deletion, ending with an anonymous request that must get 403. The
 * second test checks that the client server rejects an instance whose module it cannot find and
 * leaves the environment's Git HEAD where it was.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.util.Json;

import org.eclipse.jgit.api.Git;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

public class InstanceHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();
  @ClassRule
  public static final WebServerRule client = new WebServerRule(Settings.SETUP, Setup.CLIENT);

  /**
   * Parses a JSON reply into an untyped map, used to pull ids and fields out of POST responses.
   */
  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  /** A module com.acme:feed:2.0 in a file system Ivy repository the server resolves from. */
  private static void addModule(WebServerRule.Client admin) throws Exception {
    // The directories follow organisation/module/revision, the same layout the resolver patterns
    // below expand to, so the resolver finds ivy-2.0.xml and jars/feed-2.0.jar.
    File repo = new File(server.home, "ivy"), dir = new File(repo, "com.acme/feed/2.0");
    new File(dir, "jars").mkdirs();
    Files.write(new File(dir, "ivy-2.0.xml").toPath(), ("<ivy-module version=\"2.0\"><info organisation=\"com.acme\" module=\"feed\" revision=\"2.0\"/>"
        + "<publications><artifact name=\"feed\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>").getBytes());
    // The jar holds only META-INF/module.xml, which names the module's org and name.
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "jars/feed-2.0.jar")))) {
      z.putNextEntry(new ZipEntry("META-INF/module.xml"));
      z.write("<module org=\"com.acme\" name=\"feed\"/>".getBytes());
    }
    // The bracketed tokens are Ivy pattern variables: for revision 2.0 with type jar and ext jar,
    // the artifact pattern expands to <repo>/com.acme/feed/2.0/jars/feed-2.0.jar.
    String root = repo.getAbsolutePath() + "/[organisation]/[module]/[revision]/";
    String xml = "<filesystem name=\"${name}\"><ivy pattern=\"" + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root
        + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>";
    // The resolver is registered first so that the module POST on the next line has a resolver to
    // look the module up in.
    admin.ok(admin.post("/api/repository/ivyResolver", Json.MAP.writeValueAsString(Map.of("id", "fs", "name", "fs", "xmlSource", xml))));
    admin.ok(admin.post("/api/repository/module", "{\"org\":\"com.acme\",\"name\":\"feed\"}"));
  }

  @Test
  public void instancesConfigsAndFiles() throws Exception {
    WebServerRule.Client admin = server.admin();
    addModule(admin);
    // The new process's id becomes the instance's containerId and is checked against the instance
    // reply below.
    String ps = (String) map(admin.ok(admin.post("/api/env/process", "{\"name\":\"Box\",\"type\":\"CONTAINER\"}"))).get("id");
    Map<?, ?> inst = map(admin.ok(admin.post("/api/env/instance",
        "{\"containerId\":\"" + ps + "\",\"module\":{\"org\":\"com.acme\",\"name\":\"feed\",\"rev\":\"2.0\"}}")));
    String id = (String) inst.get("id");
    assertEquals(ps, inst.get("containerId"));
    assertTrue(admin.ok(admin.get("/api/env/instance")).contains(id));

    // its config, as JSON and as XML
    String base = "/api/env/instance/" + id;
    // The XML is sent inside the JSON data field; reading the config back as JSON turns the source
    // element into a source key.
    admin.ok(admin.post(base + "/config/xml", "{\"data\":\"<config><source>reuters</source></config>\"}"));
    assertEquals("reuters", admin.json(base + "/config").get("source"));
    // a plugin config the instance lacks is the plugin instance's, as JSON and as XML
    assertEquals("reuters", admin.json(base + "/pluginConfig/feed").get("source"));
    assertTrue(admin.ok(admin.get(base + "/pluginConfig/feed/xml")).contains("reuters"));
    admin.ok(admin.post(base + "/config", "{\"source\":\"bloomberg\"}"));
    assertTrue(admin.ok(admin.get(base + "/config/xml")).contains("bloomberg"));
    // Unclosed XML is answered with 500.
    assertEquals(500, admin.post(base + "/config/xml", "{\"data\":\"<config>\"}").statusCode());
    // Once the config is deleted, it no longer holds the value that the JSON POST wrote.
    admin.ok(admin.method("DELETE", base + "/config", ""));
    assertFalse(admin.ok(admin.get(base + "/config")).contains("bloomberg"));

    // its files
    admin.ok(admin.post(base + "/fileUpload?name=rules.txt", "r1"));
    // fileUpload takes the raw body, while /file/{name} takes a JSON data field: r2 replaces r1,
    // and the GET returns the bare contents.
    admin.ok(admin.post(base + "/file/rules.txt", "{\"data\":\"r2\"}"));
    assertEquals("r2", admin.ok(admin.get(base + "/file/rules.txt")));
    assertTrue(admin.ok(admin.get(base + "/files")).contains("rules.txt"));
    admin.ok(admin.method("DELETE", base + "/file/rules.txt", ""));
    assertFalse(admin.ok(admin.get(base + "/files")).contains("rules.txt"));

    admin.ok(admin.method("DELETE", base, ""));
    assertFalse(admin.ok(admin.get("/api/env/instance")).contains(id));
    // An anonymous client of the plain server cannot create instances.
    assertEquals(403, server.client().post("/api/env/instance", "{}").statusCode());
  }

  @Test
  public void aClientRefusesAMissingModuleBeforeWritingAnything() throws Exception {
    WebServerRule.Client admin = client.admin();
    String ps = (String) map(admin.ok(admin.post("/api/env/process", "{\"name\":\"Box\",\"type\":\"CONTAINER\"}"))).get("id");
    // Opens the Git repository behind the client server's TEST environment so its HEAD can be
    // compared before and after the failed request.
    try (Git git = Git.open(new File(client.home, "environments/TEST"))) {
      String head = git.getRepository().resolve("HEAD").name();
      HttpResponse<String> r = admin.post("/api/env/instance", "{\"containerId\":\"" + ps + "\",\"module\":{\"org\":\"com.acme\",\"name\":\"feed\",\"rev\":\"2.0\"}}");
      assertEquals(500, r.statusCode());
      assertTrue(r.body(), r.body().contains("Module missing: com.acme:feed:2.0"));
      // No instance is listed and HEAD has not moved, so the refused request committed nothing.
      assertEquals("[]", admin.ok(admin.get("/api/env/instance")));
      assertEquals(head, git.getRepository().resolve("HEAD").name());
    }
  }
}
