/*
 * Starts a full process server in a new temporary home before the tests and disposes it
 * afterwards, then deletes the home. Config comes from PsrvTest with the rule's extra pairs, and
 * the default environment key file is removed from it. The public fields are filled only by
 * before, so url, client and admin need the rule to have started. Each Client is an inner object
 * that uses the rule's options and boot for its URLs and SSL context, and it keeps its own
 * cookies. agent adds a nested rule that runs an agent process, and installModuleFromDistribution
 * walks the workspace and repository API to install a module.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.util.appctx.DefaultAppContext;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Starts the whole process server on loopback ports in a temporary home, as PsrvBoot.launch does.
 */
public class WebServerRule extends ExternalResource {
  /**
   * The home, options, boot and server are set by before and used directly by tests.
   */
  public File home;
  public CSOptions opt;
  public PsrvBoot boot;
  public ProcessServer srv;
  /**
   * Extra config key/value pairs handed unchanged to PsrvTest.createServerConfig.
   */
  private final Object[] pairs;

  public WebServerRule(Object... pairs) {
    this.pairs = pairs;
  }

  @Override
  protected void before() throws Throwable {
    home = Files.createTempDirectory("psrv-web").toFile();
    Config cfg = PsrvTest.createServerConfig(home, pairs);
    // no key file ships: each new environment generates its own keys
    cfg.remove(Settings.DEFAULT_ENV_KEYS);
    opt = PsrvTest.createOptions(new DefaultAppContext(), cfg);
    boot = new PsrvBoot(opt);
    srv = boot.launch();
  }

  @Override
  protected void after() {
    // The server is disposed first; only then is the home deleted.
    boot.dispose();
    try (Stream<java.nio.file.Path> s = Files.walk(home.toPath())) {
      // Reverse order puts children before their parent folders, so each folder is empty by the
      // time it is deleted; errors are swallowed and anything left stays behind.
      s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    } catch (Exception ignored) {
    }
  }

  public String url(String path) {
    // Always targets loopback, with the protocol and port from the options.
    return opt.getHttpProtocol() + "://127.0.0.1:" + opt.getHttpPort() + path;
  }

  /** A client with its own cookies, i.e. its own session. */
  public Client client() {
    return new Client();
  }

  /** A client logged in as admin (the password admin is the first-start password). */
  public Client admin() throws Exception {
    Client c = new Client();
    HttpResponse<String> r = c.form("/api/login", "login=admin&password=admin");
    // A failed admin login fails the test with the status and body.
    if (r.statusCode() != 200) throw new AssertionError(r.statusCode() + " " + r.body());
    return c;
  }

  /** A rule that starts an agent for host "local" from the server's /boot properties, waits until it is connected, and kills it after the test. */
  public ExternalResource agent() {
    return new ExternalResource() {
      private Process agent;

      @Override
      protected void before() throws Throwable {
        Client c = client();
        java.util.Properties boot = new java.util.Properties();
        // GET /boot with these query parameters returns a properties text that the server
        // generates for the agent, holding at least mainClass and args.
        boot.load(new java.io.StringReader(c.ok(c.get("/boot?host=127.0.0.1&hostId=local&home="
            + java.net.URLEncoder.encode(new File(home, "agent").getPath(), "UTF-8")))));
        // The agent runs on the java binary of the running JVM with the same classpath, so it
        // loads the classes under test.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), boot.getProperty("mainClass")));
        // The args property is split on single spaces into separate arguments.
        cmd.addAll(java.util.List.of(boot.getProperty("args").split(" ")));
        // Standard error is merged into standard output, and both go to agent.out in the home.
        agent = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "agent.out")).start();
        // Waits up to 60 × 500 ms, about 30 seconds, for a session with host id local.
        for (int i = 0; i < 60 && srv.getAgentManager().getSessionForHostId("local") == null; i++) Thread.sleep(500);
        org.junit.Assert.assertNotNull("agent did not connect", srv.getAgentManager().getSessionForHostId("local"));
      }

      @Override
      protected void after() {
        // Child processes of the agent are killed first, then the agent itself; join waits until
        // it has exited.
        agent.descendants().forEach(ProcessHandle::destroyForcibly);
        agent.destroyForcibly().onExit().join();
      }
    };
  }

  /**
   * Serves com.acme:MODULE 1.0 from the Ivy folder repo ([organisation]/[module]/[revision]), hosts it in a process (processJson) of
   * package PKG 1.0, publishes that in distribution DIST 1.0.0 and installs it, the package installed by default or not.
   */
  public void installModuleFromDistribution(File repo, String module, String pkg, String processJson, String dist, boolean byDefault) throws Exception {
    Client c = admin();
    // Ivy pattern root inside the given folder; organisation, module and revision are filled in by
    // the resolver.
    String root = repo.getAbsolutePath() + "/[organisation]/[module]/[revision]/";
    // Registers a filesystem resolver named after the module, with ivy files and artifacts below
    // root.
    c.ok(c.post("/api/repository/ivyResolver", Json.MAP.writeValueAsString(Map.of("id", module, "name", module, "xmlSource", "<filesystem name=\"${name}\"><ivy pattern=\""
        + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>"))));
    c.ok(c.post("/api/repository/module", "{\"org\":\"com.acme\",\"name\":\"" + module + "\"}"));
    // The new package answers with its API url, and the calls below use that url as a prefix.
    String url = (String) Json.MAP.readValue(c.ok(c.post("/api/workspace/package?id=" + pkg, "{}")), Map.class).get("url");
    // Adds the process described by processJson and keeps its id for the instance below.
    String ps = (String) Json.MAP.readValue(c.ok(c.post(url + "/process", processJson)), Map.class).get("id");
    // Puts an instance of com.acme:module 1.0 in that process.
    c.ok(c.post(url + "/instance", "{\"containerId\":\"" + ps + "\",\"module\":{\"org\":\"com.acme\",\"name\":\"" + module + "\",\"rev\":\"1.0\"}}"));
    c.ok(c.post(url + "/publish", "{\"version\":\"1.0\"}"));
    // The distribution clone id is read as a string whatever JSON type it has.
    String did = String.valueOf(Json.MAP.readValue(c.ok(c.post("/api/workspace/distribClone?id=" + dist, "")), Map.class).get("id"));
    c.ok(c.post("/api/workspace/distribClone/" + did, "{\"name\":\"" + dist + "\",\"distributionId\":\"" + dist + "\",\"packageRule\":[{\"packageId\":\""
        + pkg + "\",\"version\":\"1.0\",\"installedByDefault\":" + byDefault + "}]}"));
    c.ok(c.post("/api/workspace/distribClone/" + did + "/publish", "{\"version\":\"1.0.0\",\"releaseNotes\":\"r\"}"));
    // byDefault both marks the package as installed by default and asks the install to add default
    // packages.
    c.ok(c.post("/api/repository/distribution/" + dist + "/install2", "{\"version\":\"1.0.0\",\"installDefaultPackages\":" + byDefault + "}"));
  }

  public class Client {
    public final CookieManager cookies = new CookieManager();
    /**
     * A separate HttpClient per Client; when the server uses HTTPS, it trusts through the boot's
     * SSLContext.
     */
    public final HttpClient http = (opt.useHttps() ? HttpClient.newBuilder().sslContext(boot.getSSLContext()) : HttpClient.newBuilder())
        .cookieHandler(cookies).build();

    public HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
      return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(url(path))));
    }

    public HttpResponse<String> post(String path, String body) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(url(path))).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public HttpResponse<String> method(String method, String path, String body) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(url(path))).method(method, HttpRequest.BodyPublishers.ofString(body)));
    }

    public HttpResponse<String> form(String path, String body) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** GET expecting 200 and a JSON object. */
    public Map<String, Object> json(String path) throws Exception {
      // Fails unless the GET returns 200, then parses the body as a JSON object.
      return Json.MAP.readValue(ok(get(path)), Map.class);
    }

    /**
     * Any status other than 200 throws an AssertionError with the method, URI, status and body;
     * otherwise the body is returned.
     */
    public String ok(HttpResponse<String> r) {
      if (r.statusCode() != 200) throw new AssertionError(r.request().method() + " " + r.uri() + " -> " + r.statusCode() + " " + r.body());
      return r.body();
    }
  }
}
