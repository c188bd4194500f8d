package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class EnvHandlerTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  @Test
  public void environmentAndSettings() throws Exception {
    WebServerRule.Client admin = server.admin();
    assertEquals("TEST", admin.json("/api/envInfo").get("name"));
    assertTrue(admin.json("/api/env").containsKey("processes"));
    admin.ok(admin.method("PATCH", "/api/env/settings", "{\"keepLogsFor\":\"7\"}"));
    assertEquals("7", String.valueOf(admin.json("/api/env/settings").get("keepLogsFor")));
    assertEquals(7, server.srv.getEnvironment().getSettings().getPurgeDays());

    admin.ok(admin.post("/api/env/properties.file", "{\"data\":\"db.host=db1\\ndb.url=jdbc:$(db.host)\\n\"}"));
    assertEquals("db1", admin.json("/api/env/properties").get("db.host"));
  }

  @Test
  public void hostsProcessesAndConfigLookup() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<?, ?> host = map(admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}")));
    assertEquals("h1", host.get("id"));
    admin.ok(admin.post("/api/env/host/h1", "{\"id\":\"h1\",\"name\":\"loopback\",\"route\":[{\"network\":\"lan\",\"address\":\"127.0.0.1\"}]}"));
    assertEquals("loopback", admin.json("/api/env/host/h1").get("name"));
    assertTrue(admin.ok(admin.get("/api/env/host/h1/config/xml")).contains("127.0.0.1"));
    admin.ok(admin.post("/api/env/host/h1/properties/raw", "{\"data\":\"db.port=5432\\n\"}"));

    Map<?, ?> ps = map(admin.ok(admin.post("/api/env/process",
        "{\"name\":\"Pricer\",\"type\":\"JAVA_TEMPLATE\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\"}")));
    String id = (String) ps.get("id");
    assertNotNull(id);
    assertTrue(admin.ok(admin.get("/api/env/process")).contains("Pricer"));
    admin.ok(admin.post("/api/env/process/" + id, "{\"name\":\"Pricer\",\"type\":\"JAVA_TEMPLATE\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main2\"}"));
    assertEquals("demo.Main2", admin.json("/api/env/process/" + id).get("mainClass"));
    assertEquals(false, map(admin.ok(admin.post("/api/env/process/" + id + "/disable", ""))).get("enabled"));
    admin.ok(admin.post("/api/env/process/" + id + "/enable", ""));
    admin.ok(admin.post("/api/env/process/" + id + "/extraProperties", "{\"host\":\"$(db.host)\",\"port\":\"$(db.port)\",\"dir\":\"${install.base}/x\"}"));

    // config search finds the process, the host and their values
    List<?> found = Json.MAP.readValue(admin.ok(admin.get("/api/config/search?q=demo.main2")), List.class);
    assertEquals(1, found.size());
    assertEquals(id, ((Map<?, ?>) found.get(0)).get("id"));
    assertTrue(admin.ok(admin.get("/api/config/search?q=127.0.0")).contains("\"host\""));

    // substitution: environment, host and process properties, $(x) references resolved
    Map<String, Object> props = admin.json("/api/config/properties/" + id);
    assertEquals("db1", props.get("host"));
    assertEquals("5432", props.get("port"));
    assertEquals("jdbc:$(db.host)", props.get("db.url"));
    assertEquals("${install.base}/x", props.get("dir"));
    assertEquals(500, admin.get("/api/config/properties/nosuch").statusCode());
    admin.ok(admin.post("/api/env/process/" + id + "/extraProperties", "{\"x\":\"$(undefined)\"}"));
    assertEquals(500, admin.get("/api/config/properties/" + id).statusCode());

    // only a duplicate can be deleted
    Map<?, ?> dup = map(admin.ok(admin.post("/api/env/process/" + id + "/duplicate", "{\"newId\":\"pricer2\",\"disabled\":true}")));
    assertEquals("pricer2", dup.get("id"));
    assertEquals(false, dup.get("enabled"));
    assertEquals(500, admin.method("DELETE", "/api/env/process/" + id, "").statusCode());
    admin.ok(admin.method("DELETE", "/api/env/process/pricer2", ""));
    assertFalse(admin.ok(admin.get("/api/env/process")).contains("pricer2"));
  }

  @Test
  public void calendars() throws Exception {
    WebServerRule.Client admin = server.admin();
    Map<?, ?> cal = map(admin.ok(admin.post("/api/env/calendar",
        "{\"name\":\"Holidays\",\"day\":[{\"month\":12,\"day\":25,\"work\":false,\"label\":\"Xmas\"}]}")));
    String id = (String) cal.get("id");
    assertTrue(admin.ok(admin.get("/api/env/calendar/" + id + "/xml")).contains("Xmas"));
    admin.ok(admin.method("DELETE", "/api/env/calendar/" + id, ""));
    assertFalse(admin.ok(admin.get("/api/env/calendar")).contains("Holidays"));
  }
}
