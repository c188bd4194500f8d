/*
 * Runs the RemoteLauncher in separate JVMs against a server started by WebServerRule, on an Xvfb
 * display started once per class. Setup creates a package with two GUI processes, publishes and
 * clones it, and writes an extra jar holding the Client class. The tests check that the launcher
 * lets a robot pick a process in its dialog, downloads boot files and extra libraries, falls back
 * to a backup server, ends with the client's status, and keeps a client reachable for heap dumps
 * and bug reports. The java and launch helpers are static so DistFilesTest can reuse them.
 */
package com.dorsavia.launcher;

import static com.dorsavia.psrv.cli.PsrvServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RemoteLauncher (launcher.jar) boots the GUI launcher from a running server under an Xvfb of its own (depth 24) and forks the client. */
public class RemoteLauncherTest {
    @ClassRule
    public static final WebServerRule psrv = new WebServerRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Bytes of the extra jar as written, compared with the copy the launcher downloads.
     */
    static byte[] extraJar;
    static Process xvfb;
    /**
     * Display number read from Xvfb; java prefixes it with ":" for DISPLAY.
     */
    static String display;

    /**
     * With -displayfd 1, Xvfb writes its chosen display number to standard output, so readLine
     * blocks until the server is ready; null means it exited first.
     */
    static void startXvfb() throws Exception {
        xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
        if (display == null) throw new IllegalStateException("Xvfb did not start");
    }

    @BeforeClass
    public static void guiProcesses() throws Exception {
        startXvfb();
        WebServerRule.Client c = psrv.admin();
        // The package creation answers with a URL that the following process and publish calls
        // extend.
        String url = (String) Json.MAP.readValue(c.ok(c.post("/api/workspace/package?id=GPKG", "{}")), Map.class).get("url");
        for (String name : new String[] {"Gui1", "Gui2"})
            c.ok(c.post(url + "/process", "{\"name\":\"" + name + "\",\"type\":\"GUI_CONTAINER_TEMPLATE\",\"schedulingType\":\"OFF\"}"));
        c.ok(c.post(url + "/publish", "{\"version\":\"1.0.0\"}"));
        c.ok(c.post("/api/repository/package/GPKG/1.0.0/clone", "{}"));
        // an extra library every GUI client gets, holding a client main for the jobs over the bus
        File jar = psrv.opt.getExtraLibDir().resolve("extra1.jar").toFile();
        // Resource path of the compiled Client class, so only that one class goes into the jar.
        String cls = Client.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             InputStream in = Client.class.getResourceAsStream("/" + cls)) {
            out.putNextEntry(new ZipEntry(cls));
            in.transferTo(out);
        }
        // Read back only after the jar stream is closed, so the bytes are complete.
        extraJar = Files.readAllBytes(jar.toPath());
    }

    @AfterClass
    public static void stopXvfb() throws Exception {
        if (xvfb != null) xvfb.destroy();
    }

    /**
     * Starts main in a new JVM with the same java executable and class path, merging stderr into
     * the log file and pointing DISPLAY at the Xvfb server.
     */
    static Process java(File log, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
        pb.environment().put("DISPLAY", ":" + display.trim());
        return pb.start();
    }

    static int launch(File home, String... args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList("-host", "127.0.0.1", "-home", home.getPath()));
        a.addAll(Arrays.asList(args));
        Process p = java(new File(home.getPath() + ".out"), RemoteLauncher.class, a.toArray(new String[0]));
        try {
            assertTrue("launcher did not end", p.waitFor(90, TimeUnit.SECONDS));
            return p.exitValue();
        } finally {
            p.destroyForcibly();
        }
    }

    /**
     * Concatenates every file in dir whose name ends with suffix; the directory must exist.
     */
    static String read(File dir, String suffix) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : dir.listFiles((d, n) -> n.endsWith(suffix)))
            sb.append(Files.readString(f.toPath()));
        return sb.toString();
    }

    @Test
    public void bootsChoosesTheProcessDownloadsAndForksTheClient() throws Exception {
        File home = new File(tmp.getRoot(), "launcher");
        // Runs beside the launcher, answering its process dialog until the launcher writes the
        // processId file.
        Process chooser = java(tmp.newFile("chooser.out"), Chooser.class, new File(home, "processId").getPath());
        int status;
        try {
            // No -processId is passed, so the launcher must ask for the process in its dialog.
            status = launch(home, "-port", String.valueOf(psrv.opt.getHttpPort()));
        } finally {
            chooser.destroyForcibly();
        }
        // the second process, picked in the dialog, is kept for the next start
        assertEquals("GUI2", Files.readAllLines(new File(home, "processId").toPath()).get(0));
        assertTrue(new File(home, "boot.properties").isFile());
        assertTrue(new File(home, "boot-GUI2-" + System.getProperty("user.name")).isFile());
        assertTrue(new File(home, "jars/boot/psrv-gui-launcher.jar").isFile());
        assertArrayEquals(extraJar, Files.readAllBytes(new File(home, "extraLibs/extra1.jar").toPath()));
        String log = read(new File(home, "GUI/logs"), ".log");
        assertTrue(log, log.contains("Starting com.dorsavia.launcher.gui.RemoteGuiLauncher"));
        assertTrue(log, log.contains("-Dcs.processId=GUI2"));
        assertTrue(log, log.contains("extraLibs/extra1.jar"));
        // the client main class the server names is not part of this tree: the forked JVM says so, and its status is the launcher's
        String client = read(new File(home, "GUI2/logs"), ".log");
        assertTrue(client, client.contains("com.dorsavia.soa.launcher.GUILauncher"));
        // The launcher ends with the forked client's status, which is 1 because that client class
        // is not found.
        assertEquals(1, status);
    }

    @Test
    public void downloadsFromTheBackupWhenTheMainServerIsDown() throws Exception {
        File home = new File(tmp.getRoot(), "launcher");
        String port = String.valueOf(psrv.opt.getHttpPort());
        // The first launch fills home with the boot jars and persisted properties.
        assertEquals(1, launch(home, "-port", port, "-processId", "GUI1"));
        File jar = new File(home, "jars/boot/psrv-gui-launcher.jar");
        long size = jar.length();
        Files.writeString(jar.toPath(), "corrupted");
        int dead;
        // The port is taken from a socket closed right away, so nothing listens on it and the main
        // server looks down.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        assertEquals(1, launch(home, "-port", String.valueOf(dead), "-processId", "GUI1", "-backupHost", "127.0.0.1", "-backupPort", port));
        String log = read(new File(home, "GUI/logs"), ".log");
        assertTrue(log, log.contains("Reading persisted properties"));
        assertTrue(log, log.contains("will download jars from backup (http://127.0.0.1:" + port + "/jars)"));
        // the jar failing its checksum was fetched again, from the backup
        assertEquals(size, jar.length());
        // Counts occurrences by splitting: text holding the phrase twice splits into three pieces,
        // so 3 - 1 = 2, one fork per launch.
        assertEquals(2, log.split("Forking process").length - 1);
    }

    @Test
    public void endsWithTheClientStatusWhenTheClientOutputIsPipedOrLeftToItsLogging() throws Exception {
        File home = new File(tmp.getRoot(), "launcher");
        String port = String.valueOf(psrv.opt.getHttpPort());
        // the client's output piped to the log file: the launcher still ends with the client's status
        assertEquals(1, launch(home, "-port", port, "-processId", "GUI1", "--test-redirect-logs"));
        // the client logging by itself (a roll size) and writing more than a pipe holds to its standard output
        WebServerRule.Client c = psrv.admin();
        // The original settings are kept so the finally block can restore them for the other
        // tests.
        Map<String, Object> gui1 = c.json("/api/env/process/GUI1");
        Map<String, Object> rolled = new HashMap<>(gui1);
        rolled.put("loggingRollSize", "1m");
        c.ok(c.post("/api/env/process/GUI1", Json.MAP.writeValueAsString(rolled)));
        try {
            // Status 1 within launch's 90 seconds shows the launcher did not hang on the client's
            // flood of output.
            assertEquals(1, launch(home, "-port", port, "-processId", "GUI1",
                    "--jvm-arg", "-XX:+UnlockDiagnosticVMOptions", "--jvm-arg", "-XX:+PrintFlagsFinal"));
        } finally {
            c.ok(c.post("/api/env/process/GUI1", Json.MAP.writeValueAsString(gui1)));
        }
    }

    @Test
    public void servesTheGuiLauncherJobsOverTheBus() throws Exception {
        File home = new File(tmp.getRoot(), "launcher");
        // --jvm-arg puts the client main of extra1.jar ahead of the server's client class
        Process p = java(new File(home.getPath() + ".out"), RemoteLauncher.class, "-host", "127.0.0.1", "-home", home.getPath(),
                "-port", String.valueOf(psrv.opt.getHttpPort()), "-processId", "GUI1", "--jvm-arg", Client.class.getName());
        try {
            File boot = new File(home, "boot-GUI1-" + System.getProperty("user.name"));
            // The boot file appears once the launcher has its settings, and carries the client's
            // process id.
            waitFor(boot::isFile);
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(boot)) {
                props.load(in);
            }
            String id = props.getProperty("clientProcessId");
            waitFor(() -> psrv.srv.getGuiManager().getSessionProcess(id) != null);
            WebServerRule.Client c = psrv.admin();
            // Polls the client's standard output for the line Client.main prints, proving the
            // client from extra1.jar is running.
            waitFor(() -> String.valueOf(c.json("/api/agent/output/" + id + "?processType=client&fileName=STDOUT&runId=1").get("data")).contains("client up"));
            Map<?, ?> dump = Json.MAP.readValue(c.ok(c.post("/api/heapDump/client/" + id, "")), Map.class);
            // The dump lands under the process's hprof directory for run 1, at the path the server
            // returns.
            assertTrue(dump.toString(), new File(home, "GUI1/hprof/1/" + dump.get("path")).length() > 0);
            assertEquals(1, ((List<?>) Json.MAP.readValue(c.ok(c.get("/api/heapDump/client/" + id + "/1")), List.class)).size());
            assertEquals(200, c.get("/api/clientRun/" + id).statusCode());
            // bug report: dry run, then the zip with a thread dump of the client
            String q = "{\"includeEnv\":false,\"processes\":[{\"processType\":\"client\",\"processId\":\"" + id
                    + "\",\"runIds\":[1],\"threadDump\":true,\"processLogs\":true}]}";
            // The dry run lists the client's files under client/<id>/ with a GUI1-1- prefix.
            assertTrue(c.ok(c.post("/api/bugReport/dryRun", q)).contains("client/" + id + "/GUI1-1-"));
            String url = (String) Json.MAP.readValue(c.ok(c.post("/api/bugReport", q)), Map.class).get("url");
            // The bug report is downloaded from the URL the server returns.
            HttpResponse<InputStream> zip = c.http.send(HttpRequest.newBuilder(URI.create(psrv.url(url))).build(), HttpResponse.BodyHandlers.ofInputStream());
            String dumps = "";
            try (ZipInputStream in = new ZipInputStream(zip.body())) {
                for (ZipEntry e; (e = in.getNextEntry()) != null;)
                    if (e.getName().endsWith(".tdump")) dumps += new String(in.readAllBytes());
            }
            // The thread dump shows Client.main, where the client sits sleeping.
            assertTrue(dumps, dumps.contains(Client.class.getName() + ".main"));
        } finally {
            // Once the launcher ends, the client sees its parent gone and exits too.
            p.destroy();
            p.waitFor();
        }
    }

    /** A client staying up while its launcher lives. */
    public static class Client {
        /**
         * Prints the line the test waits for, then checks every 200 ms whether the parent process
         * is alive; get throws if there is no parent.
         */
        public static void main(String[] args) throws Exception {
            System.out.println("client up");
            ProcessHandle launcher = ProcessHandle.current().parent().get();
            while (launcher.isAlive())
                Thread.sleep(200);
        }
    }

    /** Answers the process chooser once it shows: opens the list, takes the second entry, then OK. */
    public static class Chooser {
        /**
         * Scans a 500 by 200 area at the screen centre every 200 ms until the file named in
         * args[0] exists. seen counts polls with more than 400 matching pixels, and the second
         * such poll triggers the clicks: the list is opened, moved down twice, focus moves on and
         * space confirms, with 300 ms between keys. seen is reset and 2 seconds pass before
         * scanning again, in case the dialog is still up.
         */
        public static void main(String[] args) throws Exception {
            Robot r = new Robot();
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle center = new Rectangle(d.width / 2 - 250, d.height / 2 - 100, 500, 200);
            int seen = 0;
            while (!new File(args[0]).exists()) {
                BufferedImage im = r.createScreenCapture(center);
                int n = 0;
                for (int y = 0; y < im.getHeight(); y++)
                    for (int x = 0; x < im.getWidth(); x++)
                        if ((im.getRGB(x, y) & 0xffffff) == 0xb8cfe5) n++; // the combo box's selected entry
                if (n > 400 && ++seen >= 2) {
                    r.mouseMove(d.width / 2, d.height / 2 - 45);
                    r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                    r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                    for (int k : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_TAB, KeyEvent.VK_SPACE}) {
                        Thread.sleep(300);
                        r.keyPress(k);
                        r.keyRelease(k);
                    }
                    seen = 0;
                    Thread.sleep(2000);
                }
                Thread.sleep(200);
            }
            System.exit(0);
        }
    }
}
