/*
 * Takes one session through login: the anonymous status and access rules, a failed login that sets
 * no cookie, and a successful login that sets an HttpOnly sessionToken cookie and opens the API
 * and other pages. A second client given only that cookie is let in, showing the session is kept
 * by the server. After the first client logs out, both clients get 403.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.net.HttpCookie;
import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.Assert.*;

public class LoginHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @SuppressWarnings("unchecked")
  @Test
  public void loginStatusLogout() throws Exception {
    WebServerRule.Client c = server.client();
    Map<String, Object> status = c.json("/api/getStatus");
    assertEquals(false, ((Map<String, Object>) status.get("session")).get("isLoggedIn"));
    assertEquals(403, c.get("/api/env").statusCode());
    // the page at / needs no login; another page sends the browser to it
    HttpResponse<String> page = c.get("/");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("/js/app.js"));
    assertEquals(200, c.get("/js/app.js").statusCode());
    assertEquals(302, c.get("/some/page").statusCode());
    // An unknown API route gets 404 rather than the redirect that pages get.
    assertEquals(404, c.get("/api/no/such/route").statusCode());

    assertEquals(403, c.form("/api/login", "login=admin&password=wrong").statusCode());
    // The rejected login leaves the cookie store empty, so get(0) below reads the cookie set by
    // the successful login.
    assertTrue(c.cookies.getCookieStore().getCookies().isEmpty());

    HttpResponse<String> r = c.form("/api/login", "login=admin&password=admin");
    assertEquals(r.body(), 200, r.statusCode());
    HttpCookie cookie = c.cookies.getCookieStore().getCookies().get(0);
    assertEquals("sessionToken", cookie.getName());
    assertTrue(cookie.isHttpOnly());
    Map<String, Object> session = (Map<String, Object>) Json.MAP.readValue(r.body(), Map.class).get("session");
    assertEquals("admin", session.get("user"));
    assertEquals(true, ((Map<String, Object>) c.json("/api/getStatus").get("session")).get("isLoggedIn"));
    assertEquals(200, c.get("/api/env").statusCode());
    assertEquals(200, c.get("/some/page").statusCode());

    // the session is persisted: the same cookie works from another client until logout
    WebServerRule.Client other = server.client();
    // Adds the session cookie to the second client's store with no URI attached.
    other.cookies.getCookieStore().add(null, cookie);
    assertEquals(200, other.get("/api/env").statusCode());
    assertEquals(200, c.post("/api/logout", "").statusCode());
    // Logout ends the session for every holder of the cookie, not only for the client that logged
    // out.
    assertEquals(403, other.get("/api/env").statusCode());
    assertEquals(403, c.get("/api/env").statusCode());
  }
}
