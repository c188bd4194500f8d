/*
 * Starts the util package's command-line programs in a child JVM with this JVM's class path, feeds
 * them standard input and asserts on their merged output. run() owns one process and its output
 * file per call, and kills the process before reading, so assertions see complete output. The
 * programs are the flat file store tool, its dump and benchmark, a credentials hasher, version
 * lookup and several checkup tools.
 */
package com.dorsavia.util;

import com.dorsavia.util.ffs.FlatFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** The util programs, each started in a child JVM as a user runs it. */
public class UtilProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs main with args, feeding input, and returns stdout+stderr once it ends (or is killed after waitMs). */
    static String run(String input, long waitMs, String main, String... args) throws Exception {
        // Uses the same java executable and class path as the test, so the child sees the same
        // classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("prog", ".out");
        // stderr is merged into stdout and both go to a file rather than a pipe, so output is
        // never lost or stalled while the test waits.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        try {
            OutputStream in = p.getOutputStream();
            in.write(input.getBytes(StandardCharsets.UTF_8));
            in.flush();
            // With waitMs set, stdin stays open that long, so an interactive program does not see
            // end of input before it has done its work; it is then killed below.
            if (waitMs > 0)
                p.waitFor(waitMs, TimeUnit.MILLISECONDS);
            in.close();
            // Otherwise stdin is closed first, so a program reading commands sees end of input and
            // must exit within 30 s.
            if (waitMs <= 0)
                assertTrue(main + " did not end", p.waitFor(30, TimeUnit.SECONDS));
            // Waits for the kill to finish so the output file is complete before it is read.
            p.destroyForcibly().waitFor();
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } finally {
            p.destroyForcibly();
            out.delete();
        }
    }

    static String sha1(String s) throws Exception {
        // Base64 of the SHA-1 digest of the UTF-8 bytes, the form the hasher prints after
        // "SHA-1:".
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void ffsTool() throws Exception {
        String f = new File(tmp.getRoot(), "t.ffs").getPath();
        String tool = "com.dorsavia.util.ffs.tool.FFSTool";
        run("", 0, tool, f, "put", "k1", "hello");
        run("", 0, tool, f, "put", "k2", "world");
        String out = run("", 0, tool, f, "ls", "k*");
        assertTrue(out, out.contains("k1 (5 bytes)") && out.contains("k2 (5 bytes)"));
        out = run("", 0, tool, f, "catall");
        assertTrue(out, out.contains("k1=[hello], k2=[world]"));
        // With no command argument the tool reads commands from stdin: k3 is rolled back, quoted
        // values keep their space, the unknown "nope" prints the command list, and after rmall and
        // reset info reports 0 entries.
        out = run("ls\nbegin\nput k3 \"a b\"\nrollback\ncat k3\nbegin\nput k4 'x y'\ncommit\nrm k1\ncatall\nrmall\nreset\nls\ninfo\ndump\nnope\n",
                0, tool, f);
        assertTrue(out, out.contains("FFS> "));
        assertTrue(out, out.contains("k2=[world], k4=[x y],"));
        assertFalse(out, out.contains("k3=") || out.contains("k1=["));
        assertTrue(out, out.contains("Available commands:\nbatch\nbegin"));
        assertTrue(out, out.contains("0 entries"));
        run("", 0, tool, f, "put", "k5", "v");
        // -ro refuses writes; a file locked by another process opens read-only.
        out = run("", 0, tool, "-ro", f, "put", "k6", "v");
        assertTrue(out, out.contains("read-only"));
        out = run("reset\nput k6 v\n", 0, tool, "-ro", f);
        assertTrue(out, out.contains("read-only"));
        // Holding the file open in this JVM locks it, so the tool falls back to read-only and can
        // still print k5.
        FlatFileSystem locked = new FlatFileSystem(new File(f));
        try {
            out = run("", 0, tool, f, "cat", "k5");
            assertTrue(out, out.contains("File seems to be locked. Opening it in read-only mode."));
            assertTrue(out, out.contains("\nv"));
        } finally {
            locked.close();
        }
        out = run("", 0, tool, "-x", f);
        assertTrue(out, out.contains("Unknown option: -x") && out.contains("[options] file [command]"));
        out = run("", 0, tool);
        assertTrue(out, out.contains("FFSOptions$Usage"));
    }

    @Test
    public void ffsDumpAndBench() throws Exception {
        File f = new File(tmp.getRoot(), "d.ffs");
        FlatFileSystem ffs = new FlatFileSystem(f);
        ffs.store("key", "value".getBytes());
        ffs.close();
        // FlatFileSystem's main dumps the file, showing the stored key as data:key, and rejects a
        // file that is not a store with an IOException.
        String out = run("", 0, "com.dorsavia.util.ffs.FlatFileSystem", f.getPath());
        assertTrue(out, out.contains("data:key"));
        File junk = tmp.newFile("junk.ffs");
        Files.write(junk.toPath(), "not a flat file system, just text\n".getBytes());
        assertTrue(run("", 0, "com.dorsavia.util.ffs.FlatFileSystem", junk.getPath()).contains("java.io.IOException: Invalid file format."));
        File dir = tmp.newFolder("bench");
        out = run("", 0, "com.dorsavia.util.ffs.FFSBenchIO", dir.getPath());
        assertTrue(out, Pattern.compile("Rate in " + Pattern.quote(dir.getPath()) + " +: [0-9.,]+ Mb/s").matcher(out).find());
        // The benchmark prints its rate and leaves the directory empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void smallTools() throws Exception {
        String hasher = "com.dorsavia.util.pwd.LegacyCredentialsHasher";
        String out = run("", 0, hasher, "bob", "secret", "c2FsdA==");
        // The hash covers salt, login and password concatenated in that order.
        assertTrue(out, out.contains("login=bob, salt=c2FsdA==, hash=SHA-1:" + sha1("c2FsdA==bobsecret")));
        out = run("", 0, hasher, "alice");
        Matcher m = Pattern.compile("login=alice, salt=(\\S+), hash=SHA-1:(\\S+)").matcher(out);
        assertTrue(out, m.find());
        // Given only a login, a salt is generated and the login also serves as the password.
        assertEquals(sha1(m.group(1) + "alicealice"), m.group(2));
        assertTrue(run("", 0, hasher).contains("ArrayIndexOutOfBoundsException"));

        String version = "com.dorsavia.util.version.Version";
        assertEquals("I-Bus-16.99_0", run("", 0, version, "com.dorsavia.ibus").trim());
        assertEquals("null", run("", 0, version, "com.dorsavia.nosuch").trim());

        out = run("", 0, "com.dorsavia.util.crypt.AsymetricCodec");
        assertFalse(out, out.contains("Exception"));
        assertEquals("\u00b5s\n\0B5s\n", run("", 0, "com.dorsavia.util.checkup.StatisticsHelper"));

        out = run("", 0, "com.dorsavia.util.SystemInfo");
        assertTrue(out, out.contains("Platform: ") && out.contains(" . JVM:") && out.contains("JVM arguments:"));
        // These checkups keep running, so each gets 3 s and is then killed; the processor count
        // must match this JVM's.
        out = run("", 3000, "com.dorsavia.util.checkup.CpuResourceCheckup");
        assertTrue(out, out.contains("period=30000") && out.contains("found nbProcessors = " + Runtime.getRuntime().availableProcessors()));
        out = run("", 3000, "com.dorsavia.util.checkup.MemoryResourceCheckup");
        assertTrue(out, out.contains("JVM resources : <") && out.contains(" processor>"));
    }

    @Test
    public void lagDetector() throws Exception {
        // "abc" is not a number and gets "Duh!!"; a 300 ms sleep exceeds the 200 ms lag threshold,
        // and a 10000 ms one triggers the 2-second deadlock warning, all within the 4.5 s that
        // stdin stays open.
        String out = run("abc\n300\n10000\n", 4500, "com.dorsavia.util.LagDetector");
        // log lines of the lag detector's timer thread may come between the prompt and the answer
        assertTrue(out, out.replaceAll("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:.*\n", "").contains("Sleep (ms):\nDuh!!"));
        assertTrue(out, out.contains("Lag (> 200ms) detected in event queue"));
        assertTrue(out, out.contains("Still no response after 2 seconds, probable deadlock. Terminating the process in 5s."));
    }
}
