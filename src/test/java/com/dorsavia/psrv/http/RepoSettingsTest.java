package com.dorsavia.psrv.http;

import com.dorsavia.psrv.util.Json;

import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class RepoSettingsTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  @Test
  public void jvmSettings() throws Exception {
    WebServerRule.Client admin = server.admin();
    admin.ok(admin.post("/api/env/host", "{\"id\":\"j1\",\"name\":\"loop\"}"));
    String pid = (String) map(admin.ok(admin.post("/api/env/process",
        "{\"name\":\"Jvm\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"j1\",\"mainClass\":\"demo.Main\"}"))).get("id");
    Map<?, ?> js = map(admin.ok(admin.post("/api/repository/jvmSetting", "{\"name\":\"G1\",\"args\":\"-XX:+UseG1GC\",\"applyByDefault\":true}")));
    System.out.println(js);
    System.out.println(admin.ok(admin.get("/api/env/process/" + pid)));
    System.out.println(admin.ok(admin.get("/api/repository/jvmSetting")));
  }

  @Test
  public void ivyResolvers() throws Exception {
    WebServerRule.Client admin = server.admin();
    System.out.println(admin.ok(admin.get("/api/repository/ivyResolver")));
  }
}
