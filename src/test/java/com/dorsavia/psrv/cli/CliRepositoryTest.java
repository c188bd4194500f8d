package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Module, instance, distribution, extension, customer and repository commands against a development server with a git remote. */
public class CliRepositoryTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static PsrvServer srv;
    static File cli, bare;
    static SimpleClient http;

    static String cli(String... args) throws Exception {
        return Cli.exec(cli, args);
    }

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
        bare = tmp.newFolder("remote.git");
        Git.init().setBare(true).setDirectory(bare).call().close();
        try (Git g = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(tmp.newFolder("work")).call()) {
            Files.writeString(new File(g.getRepository().getWorkTree(), "README").toPath(), "shared\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("initial").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().call();
        }
        cli = tmp.newFolder("cli");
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
        http.post("/api/repository/ivyResolver", Map.of("id", "fs", "name", "fs", "xmlSource", "<filesystem name=\"${name}\"><ivy pattern=\""
                + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (srv != null) srv.close();
    }

    @Test
    public void modulesInstancesDistributionsAndExtensions() throws Exception {
        assertEquals("1.2", cli("module", "scan", "com.acme", "fxmod").trim());
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=FX", Map.of())).get("url");
        Object ps = ((Map<?, ?>) http.post(url + "/process", Map.of("name", "Srv", "type", "JAVA_TEMPLATE", "mainClass", "x.Main", "schedulingType", "OFF"))).get("id");
        http.post(url + "/instance", Map.of("containerId", ps, "module", Map.of("org", "com.acme", "name", "fxmod", "rev", "1.2")));
        http.post(url + "/publish", Map.of("version", "1.0"));
        String did = String.valueOf(((Map<?, ?>) http.post("/api/workspace/distribClone?id=desk", Map.of())).get("id"));
        http.post("/api/workspace/distribClone/" + did, Map.of("name", "desk", "distributionId", "desk",
                "packageRule", new Object[] {Map.of("packageId", "FX", "version", "1.0", "installedByDefault", true)}));
        http.post("/api/workspace/distribClone/" + did + "/publish", Map.of("version", "1.0.0-PREVIEW"));
        assertTrue(cli("distribution", "list").contains("desk"));
        assertEquals("1.0.0-PREVIEW", cli("distribution", "versions", "desk").trim());
        assertEquals("desk-1.0.0-PREVIEW", cli("distribution", "install", "desk", "-installDefaultPackages").trim());

        String id = cli("instance", "list", "-format", "${id}").trim();
        assertTrue(id, id.startsWith("fxmod"));
        cli("instance", "-id", id, "config", "feed=reuters");
        String xml = cli("instance", "-id", id, "config");
        assertTrue(xml, xml.contains("feed=\"reuters\""));
        cli("instance", "-id", id, "addNode", "<tag id=\"1\"/>");
        assertTrue(cli("instance", "-id", id, "config").contains("<tag id=\"1\""));
        cli("instance", "-id", id, "rename", "Feed");
        assertTrue(cli("instance", "list").contains(": Feed"));
        try {
            cli("instance", "-id", id, "duplicate", "-id", "fxcopy");
            fail();
        } catch (HttpException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Max instances already reached"));
        }

        File ext = new File(tmp.getRoot(), "algos-2.0.zip");
        zip(ext, "ext/algos/ext.xml", "<extension id=\"algos\" version=\"2.0\"/>", "ext/algos/module.xml",
                "<module org=\"com.acme\" name=\"algo\" rev=\"2.0\"/>", "ext/algos/computedDeps.xml", "<deps/>",
                "jars/com.acme/algo/2.0/jars/algo-2.0.jar", "algo-jar");
        cli("extension", "upload", ext.getPath());
        assertTrue(cli("extension", "list").contains("algos"));
        assertEquals("2.0 - Default version", cli("extension", "listVersions", "algos", "-d").trim());
        cli("extension", "setActiveVersion", "algos", "2.0");
        cli("extension", "delete", "algos");
        assertFalse(cli("extension", "list").contains("algos"));

        cli("distribution", "uninstall", "desk");
        try {
            cli("distribution", "uninstall", "desk");
            fail();
        } catch (HttpException expected) {
        }
    }

    @Test
    public void customersAndRepository() throws Exception {
        cli("customers", "add", "acme");
        cli("customer", "-id", "acme", "edit", "-description", "ACME bank", "-createEnv", "PROD");
        assertEquals("acme", cli("customers", "list").trim());
        assertEquals("ACME bank", ((Map<?, ?>) http.getJSON("/api/repository/customer/acme", Map.class)).get("description"));

        // the server's repository follows the remote: push, then pull a commit made elsewhere
        cli("repository", "push");
        File other = tmp.newFolder("other");
        try (Git g = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(other).call()) {
            assertTrue(g.log().call().iterator().next().getFullMessage(), new File(other, "customers").exists());
            Files.writeString(new File(other, "NOTE").toPath(), "from elsewhere\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("note").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().call();
        }
        cli("repository", "pull");
        assertTrue(new File(srv.home, "repo/NOTE").isFile());
    }

    @Test
    public void repositoryResetAndTags() throws Exception {
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=TG", Map.of())).get("url");
        http.post(url + "/process", Map.of("name", "TgSvc", "type", "JAVA_TEMPLATE", "mainClass", "x.Main"));
        http.post(url + "/publish", Map.of("version", "1.0"));
        cli("repository", "push");
        cli("repository", "tag", "-package", "TG", "-add", "fx", "eq");
        assertEquals("[eq, fx]", tagsOfTG());
        cli("repository", "tag", "-package", "TG", "-remove", "fx");
        assertEquals("[eq]", tagsOfTG());
        // reset drops the unpushed tag commit and a change in the work tree
        File readme = new File(srv.home, "repo/README");
        Files.writeString(readme.toPath(), "local\n");
        cli("repository", "reset");
        assertEquals("shared\n", Files.readString(readme.toPath()));
        assertEquals("[]", tagsOfTG());
    }

    static String tagsOfTG() throws Exception {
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
        File envs = tmp.newFolder("bank.git"), other = tmp.newFolder("bank"), dl = tmp.newFolder("sp");
        Git.init().setBare(true).setDirectory(envs).call().close();
        cli("customers", "add", "bank");
        http.post("/api/repository/customer/bank", Map.of("id", "bank", "gitUrl", envs.toURI().toString()));
        cli("customer", "-id", "bank", "edit", "-distributionId", "spdesk");
        cli("customer", "-id", "bank", "edit", "-selectPackage", "SP");
        cli("customer", "-id", "bank", "env", "overwrite", "PROD");
        cli("customers", "overwrite", "bank", "UAT");

        // push sends the environments (copies of the server's TEST) to the customer's remote; pull brings back a commit made there
        cli("customer", "-id", "bank", "push");
        try (Git g = Git.cloneRepository().setURI(envs.toURI().toString()).setDirectory(other).call()) {
            String env = Files.readString(new File(other, "envs/PROD/env.xml").toPath());
            assertTrue(env, env.contains("id=\"TEST\"") && env.contains("customerId=\"bank\"") && new File(other, "envs/UAT/env.xml").isFile());
            Files.writeString(new File(other, "NOTE").toPath(), "from bank\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("note").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
            g.push().call();
        }
        cli("customer", "-id", "bank", "pull");
        assertTrue(new File(srv.home, "customers/bank/NOTE").isFile());

        // a delivery with PROD: listed, downloaded as a service pack with its release notes, deleted (old syntax)
        cli("customer", "-id", "bank", "deliveries", "add", "spdesk", "2.0.0", "-delivered", "-environment", "PROD");
        assertEquals("bank spdesk 2.0.0", cli("customer", "-id", "bank", "deliveries", "list").trim());
        cli("customer", "-id", "bank", "deliveries", "download", "spdesk", "2.0.0", "-output", dl.getPath());
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(new File(dl, "bank-spdesk-2.0.0.spk"))) {
            String names = z.stream().map(ZipEntry::getName).toList().toString();
            assertTrue(names, names.startsWith("[service-pack.xml,") && names.contains(" envs/PROD/env.xml") && names.contains(" packages/SP/"));
            assertTrue(new String(z.getInputStream(z.getEntry("service-pack.xml")).readAllBytes()).contains("delivered=\"true\""));
        }
        assertTrue(Files.readString(new File(dl, "bank-spdesk-2.0.0-release-notes.html").toPath()).contains("2.0.0"));
        cli("customers", "deliveries", "delete", "bank", "spdesk", "2.0.0");
        assertEquals("", cli("customers", "deliveries", "list", "bank").trim());
    }

    @Test
    public void downloadTheCliJarAndRunIt() throws Exception {
        File dir = tmp.newFolder("dl"), jar = new File(dir, "psrv-cli.jar");
        assertTrue(cli("download", "psrv-cli", "-output", dir.getPath()).contains("File saved in " + jar.getAbsolutePath()));
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getPath(), "status");
        pb.environment().put("HORIZON_HOME", cli.getPath());
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Logged user: admin"));
        try {
            cli("download", "bogus");
            fail();
        } catch (InvalidUsageException expected) {
        }
    }
}
