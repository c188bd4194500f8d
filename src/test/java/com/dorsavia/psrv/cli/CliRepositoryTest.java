/*
 * Runs the command-line client against one development server whose repository follows a bare git
 * remote built in a temporary folder, checking each command group through its printed output, the
 * server's REST API and the files in the server's home. The class setup creates the remote, starts
 * the server, points the cli folder at it, logs in, builds a shared HTTP client and registers a
 * file-system module resolver. Every test reuses that server, client and resolver, so the state
 * each test leaves behind stays on the server. Tests use package ids of their own (FX, TG, SP, WP)
 * and distributions of their own for that reason.
 */
package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.repo.fs.GitRepoClone;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Module, instance, distribution, extension, customer and repository commands against a development server with a git remote. */
public class CliRepositoryTest {
    /**
     * Class-scoped, so every folder made here, including the remotes, server home and cli folder,
     * lives until all tests have run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every test: the server, the cli folder handed to each command run, the bare remote
     * and an HTTP client set up from that cli folder.
     */
    static PsrvServer srv;
    static File cli, bare;
    static SimpleClient http;

    /**
     * Every command in these tests goes through this helper with the same cli folder and returns
     * the command's output as text.
     */
    static String cli(String... args) throws Exception {
        return Cli.exec(cli, args);
    }

    /**
     * Entries alternate name and content: "a", "x", "b", "y" gives entry a holding x and entry b
     * holding y. An odd count throws ArrayIndexOutOfBoundsException on the last name, after the
     * earlier entries are written.
     */
    static void zip(File f, String... entries) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The remote gets an initial commit with README "shared\n" before the server starts, so
        // the server has a branch to follow. The reset test restores README to exactly this text.
        bare = tmp.newFolder("remote.git");
        Git.init().setBare(true).setDirectory(bare).call().close();
        try (Git g = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(tmp.newFolder("work")).call()) {
            Files.writeString(new File(g.getRepository().getWorkTree(), "README").toPath(), "shared\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("initial").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().call();
        }
        cli = tmp.newFolder("cli");
        // Host, port and login are all written to the cli folder before the HTTP client is built
        // from it.
        srv = new PsrvServer(new File(tmp.getRoot(), "psrv"), "-remoteRepository", bare.toURI().toString());
        cli("host", "127.0.0.1");
        cli("config", "port", String.valueOf(srv.httpPort));
        cli("login", "admin", "admin");
        http = new PsrvClient(cli).newHttpClient();

        // a module com.acme:fxmod:1.2 in an Ivy repository on the file system
        File dir = tmp.newFolder("ivy", "com.acme", "fxmod", "1.2", "jars");
        Files.writeString(new File(dir.getParentFile(), "ivy-1.2.xml").toPath(), "<ivy-module version=\"2.0\"><info organisation=\"com.acme\" "
                + "module=\"fxmod\" revision=\"1.2\"/><publications><artifact name=\"fxmod\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>");
        zip(new File(dir, "fxmod-1.2.jar"), "META-INF/module.xml", "<module org=\"com.acme\" name=\"fxmod\" category=\"pricing\"/>");
        String root = new File(tmp.getRoot(), "ivy").getPath() + "/[organisation]/[module]/[revision]/";
        // The resolver's id and name are both "fs", so later commands can select it with either
        // -id or -name.
        http.post("/api/repository/ivyResolver", Map.of("id", "fs", "name", "fs", "xmlSource", "<filesystem name=\"${name}\"><ivy pattern=\""
                + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when setup failed before the server was constructed.
        if (srv != null) srv.close();
    }

    @Test
    public void modulesInstancesDistributionsAndExtensions() throws Exception {
        // The scan prints the revision it found through the "fs" resolver.
        assertEquals("1.2", cli("module", "scan", "com.acme", "fxmod").trim());
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=FX", Map.of())).get("url");
        // The process is created with scheduling off, and its returned id becomes the container of
        // the module instance added next.
        Object ps = ((Map<?, ?>) http.post(url + "/process", Map.of("name", "Srv", "type", "JAVA_TEMPLATE", "mainClass", "x.Main", "schedulingType", "OFF"))).get("id");
        http.post(url + "/instance", Map.of("containerId", ps, "module", Map.of("org", "com.acme", "name", "fxmod", "rev", "1.2")));
        http.post(url + "/publish", Map.of("version", "1.0"));
        String did = String.valueOf(((Map<?, ?>) http.post("/api/workspace/distribClone?id=desk", Map.of())).get("id"));
        // The package rule marks FX 1.0 as installed by default, so the install below with
        // -installDefaultPackages brings in its fxmod instance.
        http.post("/api/workspace/distribClone/" + did, Map.of("name", "desk", "distributionId", "desk",
                "packageRule", new Object[] {Map.of("packageId", "FX", "version", "1.0", "installedByDefault", true)}));
        http.post("/api/workspace/distribClone/" + did + "/publish", Map.of("version", "1.0.0-PREVIEW"));
        assertTrue(cli("distribution", "list").contains("desk"));
        assertEquals("1.0.0-PREVIEW", cli("distribution", "versions", "desk").trim());
        assertEquals("desk-1.0.0-PREVIEW", cli("distribution", "install", "desk", "-installDefaultPackages").trim());

        // With only the FX instance installed, the ${id} format prints just that instance's id,
        // which is then reused by every instance command.
        String id = cli("instance", "list", "-format", "${id}").trim();
        assertTrue(id, id.startsWith("fxmod"));
        assertEquals(id, cli("instance", "list", "-groupId", "FX", "-format", "${id}").trim());
        assertEquals("", cli("instance", "list", "-groupId", "NONE"));
        // A key=value argument is expected to come back as an attribute of the instance's
        // configuration XML.
        cli("instance", "-id", id, "config", "feed=reuters");
        String xml = cli("instance", "-id", id, "config");
        assertTrue(xml, xml.contains("feed=\"reuters\""));
        cli("instance", "-id", id, "addNode", "<tag id=\"1\"/>");
        assertTrue(cli("instance", "-id", id, "config").contains("<tag id=\"1\""));
        cli("instance", "-id", id, "rename", "Feed");
        assertTrue(cli("instance", "list").contains(": Feed"));
        // A copy of the instance is expected to be refused because the instance limit has been
        // reached.
        try {
            cli("instance", "-id", id, "duplicate", "-id", "fxcopy");
            fail();
        } catch (HttpException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Max instances already reached"));
        }

        File ext = new File(tmp.getRoot(), "algos-2.0.zip");
        // Layout of an extension archive: descriptor, module and computed dependencies under
        // ext/<id>/, and the module's jar under jars/<org>/<name>/<rev>/jars/.
        zip(ext, "ext/algos/ext.xml", "<extension id=\"algos\" version=\"2.0\"/>", "ext/algos/module.xml",
                "<module org=\"com.acme\" name=\"algo\" rev=\"2.0\"/>", "ext/algos/computedDeps.xml", "<deps/>",
                "jars/com.acme/algo/2.0/jars/algo-2.0.jar", "algo-jar");
        cli("extension", "upload", ext.getPath());
        assertTrue(cli("extension", "list").contains("algos"));
        // With -d the sole uploaded version is listed with the default marker.
        assertEquals("2.0 - Default version", cli("extension", "listVersions", "algos", "-d").trim());
        cli("extension", "setActiveVersion", "algos", "2.0");
        cli("extension", "delete", "algos");
        assertFalse(cli("extension", "list").contains("algos"));

        cli("distribution", "uninstall", "desk");
        // A second uninstall of the distribution that is already gone has to fail with an
        // HttpException.
        try {
            cli("distribution", "uninstall", "desk");
            fail();
        } catch (HttpException expected) {
        }
    }

    @Test
    public void customersAndRepository() throws Exception {
        cli("customers", "add", "acme");
        // The description is written through the CLI and read back through the REST API, so the
        // check covers both routes.
        cli("customer", "-id", "acme", "edit", "-description", "ACME bank", "-createEnv", "PROD");
        assertEquals("acme", cli("customers", "list").trim());
        assertEquals("ACME bank", ((Map<?, ?>) http.getJSON("/api/repository/customer/acme", Map.class)).get("description"));

        // the server's repository follows the remote: push, then pull a commit made elsewhere
        cli("repository", "push");
        File other = tmp.newFolder("other");
        try (Git g = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(other).call()) {
            // The latest commit message is the failure message, and a customers folder in a fresh
            // clone shows that the push reached the remote.
            assertTrue(g.log().call().iterator().next().getFullMessage(), new File(other, "customers").exists());
            Files.writeString(new File(other, "NOTE").toPath(), "from elsewhere\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("note").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().call();
        }
        // Pull has to bring the commit made in the other clone into the server's repo folder.
        cli("repository", "pull");
        assertTrue(new File(srv.home, "repo/NOTE").isFile());
    }

    /** The repository bound to a remote branch whose name has a slash keeps its local commits when the remote is checked again. */
    @Test
    public void aRemoteBranchWithASlashKeepsLocalCommits() throws Exception {
        // A remote of its own whose only branch is team/main, pushed through an explicit refspec
        // so the branch name has a slash.
        File remote = tmp.newFolder("team.git"), local = tmp.newFolder("team-repo");
        Git.init().setBare(true).setDirectory(remote).call().close();
        try (Git g = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(tmp.newFolder("team-work")).call()) {
            Files.writeString(new File(g.getRepository().getWorkTree(), "README").toPath(), "shared\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("initial").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().setRefSpecs(new RefSpec("HEAD:refs/heads/team/main")).call();
        }
        // The clone is set up, and the second check against the same remote and branch then runs
        // with a local commit on top that the remote lacks.
        GitRepoClone repo = new GitRepoClone(local, false, null);
        repo.initGitEnv(false);
        repo.checkPullFromRemoteRepo(remote.toURI().toString(), "team/main");
        try (Git g = Git.open(local)) {
            Files.writeString(new File(local, "LOCAL").toPath(), "not pushed\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("local").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            repo.checkPullFromRemoteRepo(remote.toURI().toString(), "team/main");
            // The local commit still being the head and its file still present show the second
            // check kept it. The finally block disposes the clone even when an assertion fails.
            assertEquals("local", g.log().call().iterator().next().getFullMessage());
            assertTrue(new File(local, "LOCAL").isFile());
        } finally {
            repo.dispose();
        }
    }

    @Test
    public void repositoryResetAndTags() throws Exception {
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=TG", Map.of())).get("url");
        http.post(url + "/process", Map.of("name", "TgSvc", "type", "JAVA_TEMPLATE", "mainClass", "x.Main"));
        http.post(url + "/publish", Map.of("version", "1.0"));
        // The push comes before tagging, so the tag commits below stay unpushed and the reset can
        // drop them.
        cli("repository", "push");
        cli("repository", "tag", "-package", "TG", "-add", "fx", "eq");
        // Tags are compared after sorting, so the order the server returns them in does not
        // matter.
        assertEquals("[eq, fx]", tagsOfTG());
        cli("repository", "tag", "-package", "TG", "-remove", "fx");
        assertEquals("[eq]", tagsOfTG());
        // reset drops the unpushed tag commit and a change in the work tree
        File readme = new File(srv.home, "repo/README");
        Files.writeString(readme.toPath(), "local\n");
        cli("repository", "reset");
        // After reset README holds the text of the commit made in setup, and TG has no tags.
        assertEquals("shared\n", Files.readString(readme.toPath()));
        assertEquals("[]", tagsOfTG());
    }

    static String tagsOfTG() throws Exception {
        // The tags are copied into a TreeSet so that the printed list is sorted, for example [eq,
        // fx]. A response without tags makes the TreeSet constructor throw NullPointerException.
        return new java.util.TreeSet<>((java.util.Collection<?>) ((Map<?, ?>) http.getJSON("/api/repository/package/TG", Map.class)).get("tags")).toString();
    }

    @Test
    public void customerDeliveriesPushAndPull() throws Exception {
        // distribution spdesk 2.0.0 with package SP; customer bank keeps its environments in a git remote of its own
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=SP", Map.of())).get("url");
        http.post(url + "/process", Map.of("name", "SpSvc", "type", "JAVA_TEMPLATE", "mainClass", "x.Main"));
        http.post(url + "/publish", Map.of("version", "1.0"));
        String did = String.valueOf(((Map<?, ?>) http.post("/api/workspace/distribClone?id=spdesk", Map.of())).get("id"));
        http.post("/api/workspace/distribClone/" + did, Map.of("name", "spdesk", "distributionId", "spdesk",
                "packageRule", new Object[] {Map.of("packageId", "SP", "version", "1.0", "installedByDefault", true)}));
        http.post("/api/workspace/distribClone/" + did + "/publish", Map.of("version", "2.0.0"));
        // A bare remote for the customer's environments, a folder to clone it into and a download
        // folder.
        File envs = tmp.newFolder("bank.git"), other = tmp.newFolder("bank"), dl = tmp.newFolder("sp");
        Git.init().setBare(true).setDirectory(envs).call().close();
        cli("customers", "add", "bank");
        // The customer's git URL is set through the REST API and points at the bank remote.
        http.post("/api/repository/customer/bank", Map.of("id", "bank", "gitUrl", envs.toURI().toString()));
        cli("customer", "-id", "bank", "edit", "-distributionId", "spdesk");
        cli("customer", "-id", "bank", "edit", "-selectPackage", "SP");
        // PROD and UAT are created through two command forms: the customer -id form and the
        // customers form.
        cli("customer", "-id", "bank", "env", "overwrite", "PROD");
        cli("customers", "overwrite", "bank", "UAT");

        // push sends the environments (copies of the server's TEST) to the customer's remote; pull brings back a commit made there
        cli("customer", "-id", "bank", "push");
        try (Git g = Git.cloneRepository().setURI(envs.toURI().toString()).setDirectory(other).call()) {
            String env = Files.readString(new File(other, "envs/PROD/env.xml").toPath());
            // Each environment file is a copy of the server's TEST environment stamped with the
            // customer id.
            assertTrue(env, env.contains("id=\"TEST\"") && env.contains("customerId=\"bank\"") && new File(other, "envs/UAT/env.xml").isFile());
            Files.writeString(new File(other, "NOTE").toPath(), "from bank\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("note").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().call();
        }
        cli("customer", "-id", "bank", "pull");
        // The pulled commit lands under the customer's own folder in the server home, not in the
        // server's repo.
        assertTrue(new File(srv.home, "customers/bank/NOTE").isFile());

        // a delivery with PROD: listed, downloaded as a service pack with its release notes, deleted (old syntax)
        cli("customer", "-id", "bank", "deliveries", "add", "spdesk", "2.0.0", "-delivered", "-environment", "PROD");
        assertEquals("bank spdesk 2.0.0", cli("customer", "-id", "bank", "deliveries", "list").trim());
        cli("customer", "-id", "bank", "deliveries", "download", "spdesk", "2.0.0", "-output", dl.getPath());
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(new File(dl, "bank-spdesk-2.0.0.spk"))) {
            String names = z.stream().map(ZipEntry::getName).toList().toString();
            // The list prints as "[a, b, ...]", so a leading space marks the start of an entry.
            // The checks need service-pack.xml to be the first entry and need the PROD environment
            // and the SP package files to follow it.
            assertTrue(names, names.startsWith("[service-pack.xml,") && names.contains(" envs/PROD/env.xml") && names.contains(" packages/SP/"));
            assertTrue(new String(z.getInputStream(z.getEntry("service-pack.xml")).readAllBytes()).contains("delivered=\"true\""));
        }
        assertTrue(Files.readString(new File(dl, "bank-spdesk-2.0.0-release-notes.html").toPath()).contains("2.0.0"));
        // Deleted through the older customers form, and the list for bank must then be empty.
        cli("customers", "deliveries", "delete", "bank", "spdesk", "2.0.0");
        assertEquals("", cli("customers", "deliveries", "list", "bank").trim());
    }

    @Test
    public void downloadTheCliJarAndRunIt() throws Exception {
        File dir = tmp.newFolder("dl"), jar = new File(dir, "psrv-cli.jar");
        // The command prints where it saved the jar, and that path is then run below.
        assertTrue(cli("download", "psrv-cli", "-output", dir.getPath()).contains("File saved in " + jar.getAbsolutePath()));
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getPath());
        // HORIZON_HOME points the downloaded jar at the same cli folder, so its session runs as
        // the logged-in admin.
        pb.environment().put("HORIZON_HOME", cli.getPath());
        // Stderr is merged into stdout, so the ERROR check covers both streams.
        Process p = pb.redirectErrorStream(true).start();
        // a session: a host's config edited through its schema (read with the jar's classes), then the status
        p.getOutputStream().write("env host add hj -noCheck\nenv host -id hj config -D x[0]\nstatus\n".getBytes());
        // Closing stdin ends the input, so the session exits after status. All output is read
        // before waitFor, which keeps a full pipe from blocking the process.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Logged user: admin") && !out.contains("ERROR"));
        try {
            // An unknown download name is expected to be rejected as invalid usage
            // (InvalidUsageException) rather than as an HTTP error.
            cli("download", "bogus");
            fail();
        } catch (InvalidUsageException expected) {
        }
    }

    @Test
    public void distributionAndWorkspaceCommands() throws Exception {
        // module com.acme:wpmod:2.0, found only while its resolver is enabled
        File dir = tmp.newFolder("ivy", "com.acme", "wpmod", "2.0", "jars");
        Files.writeString(new File(dir.getParentFile(), "ivy-2.0.xml").toPath(), "<ivy-module version=\"2.0\"><info organisation=\"com.acme\" "
                + "module=\"wpmod\" revision=\"2.0\"/><publications><artifact name=\"wpmod\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>");
        zip(new File(dir, "wpmod-2.0.jar"), "META-INF/module.xml", "<module org=\"com.acme\" name=\"wpmod\" category=\"pricing\"/>");
        // While "fs" is disabled the server's settings list it, and the scan of wpmod then fails.
        cli("resolver", "-id", "fs", "disable");
        assertEquals("fs", ((Map<?, ?>) http.getJSON("/api/settings", Map.class)).get("disabledResolverIds"));
        try {
            cli("module", "scan", "com.acme", "wpmod");
            fail();
        } catch (HttpException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No such module: wpmod"));
        }
        // Re-enabling by name works because the resolver's name and id are both "fs".
        cli("resolver", "-name", "fs", "enable");
        assertEquals("2.0", cli("module", "scan", "com.acme", "wpmod").trim());

        // Jira's REST service: every ticket has the current summary; PUTs are kept
        Map<String, String> puts = new ConcurrentHashMap<>();
        // An array so that the handler lambda can see the summary change later in the test.
        String[] summary = {"Open"};
        // Port 0 takes a free port, which is read back from getAddress when the stub's URL is
        // written into repo-info.xml.
        HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jira.createContext("/issues/", ex -> {
            // substring(8) drops the eight characters of "/issues/", so a PUT to /issues/ET-5 is
            // stored under key ET-5.
            if ("PUT".equals(ex.getRequestMethod())) puts.put(ex.getRequestURI().getPath().substring(8), new String(ex.getRequestBody().readAllBytes()));
            byte[] b = ("{\"summary\":\"" + summary[0] + "\"}").getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        jira.start();
        // repo-info.xml is changed to point at the stub and is written back in the finally block,
        // together with stopping the stub, so later tests see the original file.
        File info = new File(srv.home, "repo/repo-info.xml");
        String repoInfo = Files.readString(info.toPath());
        try (Git g = Git.open(new File(srv.home, "repo"))) {
            Files.writeString(info.toPath(), repoInfo.replace("<repo ", "<repo jiraService=\"http://127.0.0.1:" + jira.getAddress().getPort()
                    + "\" jiraUrl=\"https://jira.example.org\" "));
            // This email is what listChangeAuthors prints later for the change request.
            g.getRepository().getConfig().setString("user", null, "email", "dev@acme.test");
            g.getRepository().getConfig().save();

            // package WP published from its clone; distribution wdesk 3.1.0-PREVIEW holds it
            String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=WP", Map.of())).get("url");
            Object ps = ((Map<?, ?>) http.post(url + "/process", Map.of("name", "WpSvc", "type", "JAVA_TEMPLATE", "mainClass", "x.Main", "schedulingType", "OFF"))).get("id");
            http.post(url + "/instance", Map.of("containerId", ps, "module", Map.of("org", "com.acme", "name", "wpmod", "rev", "2.0")));
            // The package id passed to the command is the last path segment of the clone URL, so
            // ".../abc" gives "abc".
            assertEquals("1.0", cli("workspace", "publishPackage", url.substring(url.lastIndexOf('/') + 1), "-version", "1.0", "-releaseNotes", "first").trim());
            assertEquals("first", ((Map<?, ?>) http.getJSON("/api/repository/package/WP/1.0", Map.class)).get("releaseNotes"));
            String did = String.valueOf(((Map<?, ?>) http.post("/api/workspace/distribClone?id=wdesk", Map.of())).get("id"));
            http.post("/api/workspace/distribClone/" + did, Map.of("name", "wdesk", "distributionId", "wdesk",
                    "packageRule", new Object[] {Map.of("packageId", "WP", "version", "1.0", "installedByDefault", true)}));
            http.post("/api/workspace/distribClone/" + did + "/publish", Map.of("version", "3.1.0-PREVIEW"));

            // a change request with ticket PRJ-7 in release 3.1: listed, disabled (left out), enabled, merged into a new build
            Object cr = ((Map<?, ?>) http.post("/api/distribution/changeRequest/wdesk/3.1", Map.of("ticketIds", List.of("PRJ-7"), "note", "n"))).get("id");
            // Only after this publish does the change request show up in the list, and that list
            // prints its id.
            http.post("/api/workspace/distribClone/" + cr + "/publishChangeRequest", Map.of());
            String id = cli("distribution", "listChangeRequests", "wdesk", "3.1").trim();
            assertEquals("PRJ-7", cli("distribution", "listTickets", "wdesk", "3.1", id).trim());
            assertEquals("dev@acme.test", cli("distribution", "listChangeAuthors", "wdesk").trim());
            assertEquals("3.1", cli("distribution", "listReleasesWithChanges", "wdesk").trim());
            String gradle = cli("distribution", "genGradleOverride", "wdesk", "-release", "3.1", "-version", "3.1.9");
            // The override script starts with the release, the list of change request ids and the
            // requested release version, one per line.
            assertTrue(gradle, gradle.startsWith("ext.psrvRelease = '3.1'\next.psrvChangeRequests = ['" + id + "']\next.psrvReleaseVersion = '3.1.9'"));
            cli("distribution", "disableChangeRequests", "wdesk", "-release", "3.1", "-id", id, "-reason", "wait");
            // A disabled change request is left out of the plain list and appears only with
            // -includeDisabled, together with its reason.
            assertEquals("", cli("distribution", "listChangeRequests", "wdesk", "3.1").trim());
            assertTrue(cli("distribution", "listChangeRequests", "wdesk", "3.1", "-includeDisabled", "-json").contains("\"disableReason\" : \"wait\""));
            cli("distribution", "enableChangeRequests", "wdesk", "-release", "3.1", "-id", id);
            try {
                // With -strict an unknown id is an error, so the check has to fail.
                cli("distribution", "checkChangeRequests", "wdesk", "-release", "3.1", "-id", "nope", "-strict");
                fail();
            } catch (HttpException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unknown ChangeRequest ID: nope"));
            }
            String build = cli("distribution", "mergeChangeRequests", "wdesk", "-release", "3.1", "-id", id).trim();
            // Merging prints the new build, which is listed first, before the earlier preview.
            assertEquals(build + "\n3.1.0-PREVIEW", cli("distribution", "versions", "wdesk").trim());
            assertEquals("", cli("distribution", "listChangeRequests", "wdesk", "3.1", "-includeDisabled").trim());

            // the release's tickets are read again from Jira; the build goes into ET tickets only
            summary[0] = "Done";
            cli("distribution", "syncTickets", "wdesk", "3.1");
            // Ticket sync is checked by polling every 100 ms, up to 50 times, for about 5 seconds.
            for (int i = 0; i < 50 && !http.getString("/api/distribution/release/wdesk/3.1").contains("\"summary\":\"Done\""); i++) Thread.sleep(100);
            assertTrue(http.getString("/api/distribution/release/wdesk/3.1").contains("\"summary\":\"Done\""));
            cli("distribution", "setBuild", build, "ET-5", "PRJ-8");
            // Of the two tickets given, only ET-5 is expected to get a PUT carrying the build, so
            // PRJ-8 never reaches the stub.
            assertEquals(Map.of("ET-5", "{\"customfield_11439\":\"" + build + "\"}"), puts);

            // a second change request, installed in the environment from the workspace, then published and deleted
            cr = ((Map<?, ?>) http.post("/api/distribution/changeRequest/wdesk/3.1", Map.of("ticketIds", List.of(), "note", "n2"))).get("id");
            assertEquals("3.1.0.1-PREVIEW", cli("workspace", "testDistribution").trim());
            assertTrue(cli("status").contains("Distribution: wdesk-3.1.0.1-PREVIEW"));
            cli("package", "install", "WP");
            assertEquals("wpmod", cli("package", "getModules", "WP").trim());
            cli("package", "uninstallAll");
            // After uninstallAll the environment has no groups left.
            assertEquals("[]", http.getString("/api/env/group"));
            cli("distribution", "uninstall", "wdesk");
            // The second change request is published only after the distribution is uninstalled,
            // and it is then the only one left to list and delete.
            http.post("/api/workspace/distribClone/" + cr + "/publishChangeRequest", Map.of());
            id = cli("distribution", "listChangeRequests", "wdesk", "3.1").trim();
            cli("distribution", "deleteChangeRequests", "wdesk", "-release", "3.1", "-id", id);
            assertEquals("", cli("distribution", "listChangeRequests", "wdesk", "3.1", "-includeDisabled").trim());
        } finally {
            Files.writeString(info.toPath(), repoInfo);
            jira.stop(0);
        }

        // extension bonds in 1.0 and 1.1 (active): the old version goes, the active one stays
        for (String v : new String[] {"1.0", "1.1"}) {
            File ext = new File(tmp.getRoot(), "bonds-" + v + ".zip");
            zip(ext, "ext/bonds/ext.xml", "<extension id=\"bonds\" version=\"" + v + "\"/>", "ext/bonds/module.xml",
                    "<module org=\"com.acme\" name=\"bond\" rev=\"" + v + "\"/>", "ext/bonds/computedDeps.xml", "<deps/>",
                    "jars/com.acme/bond/" + v + "/jars/bond-" + v + ".jar", "bond-jar");
            cli("extension", "upload", ext.getPath());
        }
        cli("extension", "deleteVersion", "bonds", "1.0");
        assertEquals("1.1 - Default version", cli("extension", "listVersions", "bonds", "-d").trim());
        try {
            // The active version cannot be deleted, so this has to fail.
            cli("extension", "deleteVersion", "bonds", "1.1");
            fail();
        } catch (HttpException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Can't delete active extension version"));
        }

        // detach: a main with a backup drops its failover.xml and stops
        File fcli = tmp.newFolder("fcli");
        // This main server runs with system exit turned off. It is the one expected to stop after
        // detach, and its home holds the failover.xml checked here.
        try (PsrvServer main = new PsrvServer(tmp.newFolder("main"), "-Dpsrv.allowSystemExit=false")) {
            CliFailoverTest.login(fcli, "default", main);
            try (PsrvServer b = CliFailoverTest.backup(fcli, tmp.newFolder("backup"), main)) {
                File fo = new File(main.home, "environments/TEST/failover.xml");
                assertTrue(fo.isFile());
                // Detach runs with the fcli folder, which is logged in to main rather than to the
                // shared server.
                Cli.exec(fcli, "failover", "detach");
                assertFalse(fo.exists());
                // Waits for main to stop by polling getStatus every 100 ms, up to 100 times, until
                // it returns an empty string.
                for (int i = 0; i < 100 && !main.get("/api/getStatus").isEmpty(); i++) Thread.sleep(100);
                assertEquals("", main.get("/api/getStatus"));
            }
        }
    }
}
