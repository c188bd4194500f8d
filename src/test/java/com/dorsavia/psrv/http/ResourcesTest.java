/*
 * Checks three server features through HTTP: serving the server's own documentation from
 * <home>/psrv-doc, a user's CLI workspace handled as an uploaded zip and then file by file, and
 * listing the users known to LDAP. The LDAP part switches authentication settings on a directory
 * server started for the test. It switches them back off in finally, because the server is shared
 * by the class.
 */
package com.dorsavia.psrv.http;

import org.junit.ClassRule;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.*;

public class ResourcesTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @Test
  public void psrvDocCliWorkspaceAndLdapUsers() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    // the PSRV documentation already unpacked under <home>/psrv-doc (under JUnit there is no running jar to unpack)
    java.io.File guide = new java.io.File(server.home, "psrv-doc/psrv-1/app/guide");
    guide.mkdirs();
    // index.html sits beside the guide folder and s.css inside it, so /api/psrvdoc serves the
    // index and /api/psrvdoc/guide/s.css serves the style sheet.
    java.nio.file.Files.writeString(guide.toPath().resolveSibling("index.html"), "<p>doc</p>");
    java.nio.file.Files.writeString(guide.toPath().resolve("s.css"), "b{}");
    assertEquals("<p>doc</p>", anon.ok(anon.get("/api/psrvdoc")));
    // A folder path without a trailing slash is redirected to the same path with one. The folder
    // itself has no index.html, so that target answers 404.
    assertEquals("/api/psrvdoc/guide/", anon.get("/api/psrvdoc/guide").headers().firstValue("location").orElse(null));
    java.net.http.HttpResponse<String> css = anon.get("/api/psrvdoc/guide/s.css");
    assertEquals("b{}", anon.ok(css));
    // The content type follows the .css extension.
    assertEquals("text/css", css.headers().firstValue("content-type").orElse(null));
    assertEquals(404, anon.get("/api/psrvdoc/guide/").statusCode());

    // the user's CLI workspace: uploaded as a zip, then edited file by file
    admin.ok(admin.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(server.url("/api/cli/workspaceUpload")))
        .POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(ArtifactsTest.zip("scripts/a.psrv", "server settings")))));
    assertTrue(admin.ok(admin.get("/api/cli/workspace/files")).contains("\"path\":\"scripts/a.psrv\""));
    admin.ok(admin.post("/api/cli/workspace/fileUpload?name=b.txt", "one"));
    admin.ok(admin.post("/api/cli/workspace/file/b.txt", "{\"data\":\"two\"}"));
    admin.ok(admin.post("/api/cli/workspace/renameFile/b.txt", "{\"name\":\"c.txt\"}"));
    assertEquals("two", admin.ok(admin.get("/api/cli/workspace/file/c.txt")));
    admin.ok(admin.method("DELETE", "/api/cli/workspace/file/c.txt", ""));
    // After the upload, write, rename and delete of b.txt, only the uploaded file is left, and it
    // is reported as not inherited.
    assertEquals("[{\"path\":\"scripts/a.psrv\",\"inherited\":false}]", admin.ok(admin.get("/api/cli/workspace/files")));
    admin.ok(admin.method("DELETE", "/api/cli/workspace", ""));
    assertEquals("[]", admin.ok(admin.get("/api/cli/workspace/files")));

    // PSRV users that LDAP knows, with Debian's slapd as LDAPTest starts it
    com.dorsavia.soa.auth.ldap.LDAPTest.startSlapd();
    try {
      // The url field of LDAPTest is read by reflection because it is not public. It is static, so
      // get(null) returns it.
      Field url = com.dorsavia.soa.auth.ldap.LDAPTest.class.getDeclaredField("url");
      url.setAccessible(true);
      // The settings are patched as one JSON map built from Map.of. The bind values are the test
      // directory's admin account.
      admin.ok(admin.method("PATCH", "/api/env/settings", com.dorsavia.psrv.util.Json.MAP.writeValueAsString(Map.of("authentication.ldap.enabled", true,
          "authentication.ldap.url", url.get(null), "authentication.ldap.dnBase", "ou=people,dc=example,dc=com", "authentication.ldap.searchAttribute", "uid",
          "authentication.ldap.bindDN", "cn=admin,dc=example,dc=com", "authentication.ldap.bindPassword", "secret"))));
      for (String u : new String[]{"alice", "zed"}) admin.ok(admin.post("/api/env/user", "{\"login\":\"" + u + "\",\"authentication\":\"LDAP\",\"permissions\":[\"MONITOR\"]}"));
      // Both logins are added as LDAP users, but only alice is listed.
      assertEquals("[\"alice\"]", admin.ok(admin.get("/api/env/ldap")));
      WebServerRule.Client alice = server.client();
      alice.ok(alice.form("/api/login", "login=alice&password=alice-pw"));
      // Alice logs in through the form and, holding only MONITOR, is refused the LDAP listing with
      // 403.
      assertEquals(403, alice.get("/api/env/ldap").statusCode());
    } finally {
      admin.ok(admin.method("PATCH", "/api/env/settings", "{\"authentication.ldap.enabled\":false}"));
      com.dorsavia.soa.auth.ldap.LDAPTest.stopSlapd();
    }
  }
}
