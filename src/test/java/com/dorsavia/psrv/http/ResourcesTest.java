package com.dorsavia.psrv.http;

import com.dorsavia.psrv.api.ImportBugReport;

import org.junit.ClassRule;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

public class ResourcesTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @SuppressWarnings("unchecked")
  static List<String> names(Map<String, Object> schema) {
    return ((List<Map<String, Object>>) schema.get("properties")).stream().map(p -> (String) p.get("name")).collect(Collectors.toList());
  }

  @Test
  public void propertyAndImportSchemasAndDocIndex() throws Exception {
    WebServerRule.Client admin = server.admin(), anon = server.client();
    Map<String, Object> prop = admin.json("/api/schema/Property");
    assertEquals("Property", prop.get("name"));
    assertTrue(names(prop).containsAll(List.of("name", "type", "defaultValue", "required", "enumClass")));

    // the import form's fields are what /api/envManager/import reads into ImportBugReport
    Map<String, Object> br = admin.json("/api/schema/ImportBugReport");
    assertEquals("ImportBugReport", br.get("name"));
    for (Field f : ImportBugReport.class.getFields())
      if (!Modifier.isStatic(f.getModifiers())) assertTrue(f.getName(), names(br).contains(f.getName()));

    String page = anon.ok(anon.get("/api/doc/index.html"));
    assertTrue(page, page.contains("No distribution") && page.contains("/api/doc/releaseNotes.html"));
  }
}
