/*
 * Exercises user administration over HTTP on one server shared by the class. It covers
 * process-server users with permissions and temporary passwords, a user changing his own password,
 * lockout after failed logins and an admin unlock. It also checks that a list reset keeps the
 * calling admin, and it creates, changes and deletes SOA users and groups. Each login uses a fresh
 * Client, so every user has a separate cookie session.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.*;

public class UserHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  /**
   * Opens a new session and logs in; ok throws an AssertionError unless the login returns 200.
   */
  private static WebServerRule.Client login(String user, String pass) throws Exception {
    WebServerRule.Client c = server.client();
    c.ok(c.form("/api/login", "login=" + user + "&password=" + pass));
    return c;
  }

  @Test
  public void psrvUsersAndOwnPassword() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<?, ?> added = Json.MAP.readValue(admin.ok(admin.post("/api/env/user",
        "{\"login\":\"bob\",\"firstName\":\"Bob\",\"permissions\":[\"MONITOR\"],\"tmpPassword\":\"Start-123\"}")), Map.class);
    assertEquals("bob", added.get("login"));
    assertTrue(admin.json("/api/env/user").containsKey("bob"));
    assertEquals("Bob", admin.json("/api/env/user/bob").get("firstName"));

    // bob logs in with the temporary password and sets his own
    WebServerRule.Client bob = login("bob", "Start-123");
    // Bob holds only MONITOR, so creating a user is refused with 403.
    assertEquals(403, bob.post("/api/env/user", "{\"login\":\"eve\"}").statusCode());
    // A wrong old password is rejected with 500.
    assertEquals(500, bob.post("/api/settings/password",
        "{\"oldPassword\":\"wrong\",\"newPassword\":\"N3w-Secret!x\",\"newPassword2\":\"N3w-Secret!x\"}").statusCode());
    // A new password that differs from its repetition is rejected with 500.
    assertEquals(500, bob.post("/api/settings/password",
        "{\"oldPassword\":\"Start-123\",\"newPassword\":\"N3w-Secret!x\",\"newPassword2\":\"other\"}").statusCode());
    bob.ok(bob.post("/api/settings/password",
        "{\"oldPassword\":\"Start-123\",\"newPassword\":\"N3w-Secret!x\",\"newPassword2\":\"N3w-Secret!x\"}"));
    // After the change the temporary password no longer logs in.
    assertEquals(403, server.client().form("/api/login", "login=bob&password=Start-123").statusCode());
    login("bob", "N3w-Secret!x");
    // five failed logins lock bob, his own password included, until an admin unlocks him
    for (int i = 0; i < 5; i++) assertEquals(403, server.client().form("/api/login", "login=bob&password=bad").statusCode());
    // Once locked, bob is refused even with the correct password.
    assertEquals(403, server.client().form("/api/login", "login=bob&password=N3w-Secret!x").statusCode());
    admin.ok(admin.get("/api/env/user/bob/unlock"));
    login("bob", "N3w-Secret!x");

    admin.ok(admin.post("/api/env/user/bob", "{\"login\":\"bob\",\"lastName\":\"Builder\",\"permissions\":[\"MONITOR\"]}"));
    assertEquals("Builder", admin.json("/api/env/user/bob").get("lastName"));
    admin.ok(admin.method("DELETE", "/api/env/user/bob", ""));
    assertFalse(admin.json("/api/env/user").containsKey("bob"));
    // Deleting the admin account is refused with 500.
    assertEquals(500, admin.method("DELETE", "/api/env/user/admin", "").statusCode());
  }

  @Test
  public void resetUserListKeepsCallingAdmin() throws Exception {
    WebServerRule.Client admin = server.admin();
    // Ops is a second admin; the reset below is sent by ops, not by admin.
    admin.ok(admin.post("/api/env/user", "{\"login\":\"ops\",\"permissions\":[\"ADMIN\"],\"tmpPassword\":\"Start-123\"}"));
    WebServerRule.Client ops = login("ops", "Start-123");
    // With reset=true the posted list replaces the users, yet the calling user ops stays in the
    // list.
    ops.ok(ops.post("/api/env/setUsers?reset=true", "\n[{\"login\":\"carol\"}]"));
    Map<String, Object> users = admin.json("/api/env/user");
    assertTrue(users.containsKey("carol"));
    assertTrue(users.containsKey("ops"));
  }

  @Test
  public void soaUsersAndGroups() throws Exception {
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/soa/group", "{\"name\":\"traders\",\"label\":\"Traders\"}"));
    assertEquals("Traders", admin.json("/api/soa/group/traders").get("label"));
    // The user is put in the group by its name through groupNames.
    admin.ok(admin.post("/api/soa/user", "{\"login\":\"alice\",\"password\":\"Pw-12345678\",\"groupNames\":\"traders\"}"));
    Map<String, Object> alice = admin.json("/api/soa/user/alice");
    assertEquals("alice", alice.get("login"));
    assertTrue(admin.ok(admin.get("/api/soa/user")).contains("alice"));
    // Posts only the blocked flag for alice.
    admin.ok(admin.post("/api/soa/user/alice", "{\"blocked\":true}"));
    assertEquals(true, admin.json("/api/soa/user/alice").get("blocked"));
    admin.ok(admin.method("DELETE", "/api/soa/user/alice", ""));
    admin.ok(admin.method("DELETE", "/api/soa/group/traders", ""));
    assertFalse(admin.ok(admin.get("/api/soa/user")).contains("alice"));
    // A client that has not logged in gets 403 on the SOA user list.
    assertEquals(403, server.client().get("/api/soa/user").statusCode());
  }
}
