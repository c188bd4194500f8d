/*
 * Runs the typed REST client against the live server: it publishes a package, installs it, saves
 * and publishes a distribution, then exports the distribution and uploads it back. Each step is
 * checked through the raw HTTP endpoints or through the client's own getters.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.rest.RestApi;
import com.dorsavia.psrv.rest.RestDistribClone;
import com.dorsavia.psrv.rest.RestPackageClone;
import com.dorsavia.psrv.rest.RestProcessGroup;
import com.dorsavia.psrv.rest.RestVersionedPackage;

import org.junit.ClassRule;
import org.junit.Test;

import java.net.HttpCookie;
import java.util.Map;

import static org.junit.Assert.*;

public class RestApiClientTest {
  @ClassRule
  public static final WebServerRule server = new WebServerRule();

  @Test
  public void packagesAndDistributionsThroughRestApi() throws Exception {
    // the client carries the session cookie of a logged-in user, as the command-line client does
    WebServerRule.Client admin = server.admin();
    // The client starts without a session. Copying the admin client's cookies lets it act as the
    // logged-in admin.
    RestTool rest = new RestTool(server.url(""), false);
    for (HttpCookie c : admin.cookies.getCookieStore().getCookies()) rest.addCookie(c.getName(), c.getValue());
    RestApi api = new RestApi(rest);
    assertNotNull(api.getAppStatus());

    RestPackageClone clone = api.workspace.createPackage("quotes");
    clone.createProcess(ProcessType.JAVA_TEMPLATE, "QUOTER");
    assertTrue(admin.ok(admin.get("/api/workspace/packageClone/" + clone.getId())).contains("QUOTER"));
    RestVersionedPackage vp = api.workspace.publish(clone, "1.0", "first");
    assertEquals("1.0", vp.getVersion());
    assertEquals("1.0", api.getPackage("quotes").getLatestVersion());

    admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}"));
    RestProcessGroup group = api.env.installPackage("quotes", "1.0");
    assertEquals("quotes", group.getPackageId());
    // Disabling the group goes through the REST client, and the same object then reports the new
    // state.
    group.setEnabled(false);
    assertFalse(group.isEnabled());

    RestDistribClone dc = api.createDist("quotedesk");
    dc.asConfig().set("name", "quotedesk");
    dc.save();
    // The distribution clone is saved, then read back by id to confirm that the name change
    // reached the server.
    assertEquals("quotedesk", api.workspace.getDistribClone(dc.getId()).getName());
    api.publishVersion(dc.getId(), "1.0.0", "n");
    assertEquals("quotedesk", ((Map<?, ?>) api.getRepoDistributions().iterator().next()).get("id"));

    // the exported service pack is accepted back by the upload
    byte[] spk = api.exportDistrib("quotedesk");
    api.uploadServicePack(spk);
    // The upload accepts the exported bytes unchanged and is recorded as the newest repository
    // commit.
    assertTrue(admin.ok(admin.get("/api/history/repo/commits?limit=1")).contains("Upload service pack"));
  }
}
