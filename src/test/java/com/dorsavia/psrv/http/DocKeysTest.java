/*
 * Covers the documentation, schema and licence endpoints, then the environment's key pair. Values
 * encoded with the property codec are decrypted over REST, renewing the keys breaks old values,
 * and uploading the old keys file makes them readable again. Anonymous and admin clients are
 * compared to show which endpoints need a login.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;

public class DocKeysTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @Test
  public void docsSchemasAndLicence() throws Exception {
    WebServerRule.Client anon = server.client(), admin = server.admin();
    assertTrue(admin.ok(admin.get("/api/doc/routes")).contains("/api/doc/routes"));
    // Without the .html suffix, release notes are refused to an anonymous client, while the HTML
    // page is open.
    assertEquals(403, anon.get("/api/doc/releaseNotes").statusCode());
    assertTrue(anon.ok(anon.get("/api/doc/releaseNotes.html")).contains("<h"));

    File doc = server.opt.getDocPath().resolve("D1/1.0/guide").toFile();
    doc.mkdirs();
    Files.write(new File(doc, "a.txt").toPath(), "hello doc".getBytes());
    Files.write(new File(doc, "index.html").toPath(), "<p>idx</p>".getBytes());
    assertEquals("hello doc", anon.ok(anon.get("/api/doc/distrib/D1/1.0/guide/a.txt")));
    // A plain HttpClient does not follow redirects by default, so the 302 and its Location header
    // stay visible.
    HttpClient plain = HttpClient.newHttpClient();
    HttpResponse<String> r = plain.send(HttpRequest.newBuilder(URI.create(server.url("/api/doc/distrib/D1/1.0/guide"))).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").get().endsWith("/api/doc/distrib/D1/1.0/guide/index.html"));
    // A path that climbs out of the version with .. is answered with a redirect to that version's
    // index.html, not with the file it names.
    r = plain.send(HttpRequest.newBuilder(URI.create(server.url("/api/doc/distrib/D1/1.0/../../../config.xml"))).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").get().endsWith("/api/doc/distrib/D1/1.0/index.html"));
    assertEquals(404, anon.get("/api/doc/distrib/D1/1.0/none.txt").statusCode());
    // no distribution installed yet
    assertTrue(anon.ok(anon.get("/api/doc/index.html")).contains("No distribution is installed"));
    assertEquals(500, anon.get("/api/doc/distrib/current/a.txt").statusCode());

    assertEquals("Host", admin.json("/api/schema/Host").get("name"));
    assertEquals(500, admin.get("/api/schema/NoSuch").statusCode());
    Map<String, Object> all = admin.json("/api/schemas");
    assertTrue(all.keySet().containsAll(java.util.Arrays.asList("Process", "Settings", "Customer")));
    assertNotNull(admin.json("/api/schema/modifier"));

    // The licence text is empty until it is set through the settings PATCH; after that, anonymous
    // clients can read it.
    assertEquals("", anon.ok(anon.get("/api/licence/content")));
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"licenceContent\":\"LIC-TEXT\"}"));
    assertEquals("LIC-TEXT", anon.ok(anon.get("/api/licence/content")));
  }

  @Test
  public void keysAndDecrypt() throws Exception {
    WebServerRule.Client admin = server.admin();
    // Encoded with the environment's own codec under the property name password, so decrypting
    // depends on the environment's current keys.
    String enc = server.srv.getEnvironment().getPropertyCodec().getEncoder().encode("password", "s3cret");
    assertNotEquals("s3cret", enc);
    String body = Json.MAP.writeValueAsString(Map.of("value", enc));
    // The reply is a JSON string, hence the quotes; a value that was never encoded comes back
    // unchanged.
    assertEquals("\"s3cret\"", admin.ok(admin.post("/api/decrypt", body)));
    assertEquals("\"plain\"", admin.ok(admin.post("/api/decrypt", "{\"value\":\"plain\"}")));
    assertEquals(403, server.client().post("/api/decrypt", body).statusCode());

    File keys = new File(server.srv.getEnvironment().getDir(), "keys.xml");
    String before = new String(Files.readAllBytes(keys.toPath()));
    // Renewing rewrites keys.xml, after which the old encoded value no longer decrypts to the
    // secret.
    admin.ok(admin.post("/api/env/renewKeys", ""));
    String renewed = new String(Files.readAllBytes(keys.toPath()));
    assertNotEquals(before, renewed);
    assertNotEquals("\"s3cret\"", admin.ok(admin.post("/api/decrypt", body)));

    // the old pair uploaded back decrypts the old value again
    admin.ok(admin.post("/api/env/uploadKeys", before));
    // Compared trimmed, so only surrounding whitespace may differ; the upload is also committed to
    // the environment history.
    assertEquals(before.trim(), new String(Files.readAllBytes(keys.toPath())).trim());
    assertEquals("\"s3cret\"", admin.ok(admin.post("/api/decrypt", body)));
    assertTrue(admin.ok(admin.get("/api/history/env/commits")).contains("Replace default environment keys"));
  }
}
