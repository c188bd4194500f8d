package com.dorsavia.psrv.cli;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/** The process server started as its README says (psrv.Main in a child JVM) on loopback ports. */
public class PsrvServer implements AutoCloseable {
    public final File home;
    public final int httpPort;
    private final Process process;

    public PsrvServer(File home, String... extraArgs) throws Exception {
        this.home = home;
        httpPort = freePorts();
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DredirectOutput=false", "-cp", serverClassPath(), "com.dorsavia.psrv.Main",
                "-home", home.getPath(), "-env", "TEST", "-setup", "DEVELOPMENT", "-openBrowser", "false",
                "-httpPort", String.valueOf(httpPort)));
        for (String a : extraArgs) cmd.add(a.startsWith("-D") ? 1 : cmd.size(), a);
        home.mkdirs();
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home.getParentFile(), home.getName() + ".log")).start();
        long end = System.currentTimeMillis() + 90_000;
        while (!get("/api/getStatus").contains("\"up\":true")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                close();
                throw new IllegalStateException("Server did not start, see " + home + ".log");
            }
            Thread.sleep(300);
        }
    }

    /** Waits up to a minute for cond, asking every 300 ms. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(300);
        }
    }

    /** A free port p whose p+1 (agent bus) and p+2 (web socket), the server's defaults, are free too. */
    public static int freePorts() throws IOException {
        while (true) {
            try (ServerSocket s = new ServerSocket(0); ServerSocket a = new ServerSocket(s.getLocalPort() + 1);
                 ServerSocket w = new ServerSocket(s.getLocalPort() + 2)) {
                return s.getLocalPort();
            } catch (IOException e) {
                // one of the next two is taken: try another
            }
        }
    }

    /** The test class path, a manifest-only jar (as surefire makes) expanded to its entries. */
    public static String classPath() throws IOException {
        String cp = System.getProperty("java.class.path");
        if (!cp.contains(File.pathSeparator) && cp.endsWith(".jar")) {
            try (JarFile jar = new JarFile(cp)) {
                String list = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Class-Path");
                if (list != null) {
                    URI base = new File(cp).toURI();
                    return Arrays.stream(list.trim().split("\\s+")).map(u -> new File(base.resolve(u)).getPath())
                            .collect(Collectors.joining(File.pathSeparator));
                }
            }
        }
        return cp;
    }

    /** The server runs as the README starts it, without the tests and their libraries, so it builds the boot jars from their recipes. */
    static String serverClassPath() throws IOException {
        return Arrays.stream(classPath().split(File.pathSeparator))
                .filter(e -> !e.contains("junit") && !e.contains("hamcrest") && !e.endsWith("test-classes"))
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** Starts a main class of the test class path in a child JVM, its output going to log. */
    public static Process java(File log, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    public String url() {
        return "http://127.0.0.1:" + httpPort;
    }

    /** GET without a session; "" when the server does not answer. */
    public String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
            try {
                return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
