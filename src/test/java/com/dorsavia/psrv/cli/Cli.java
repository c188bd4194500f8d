/*
 * Drives the command-line client for tests in two ways. run starts PsrvClientMain in a child JVM
 * with the shared class path and HORIZON_HOME set to the given folder, writes optional stdin, and
 * collects exit status, standard output and standard error through two pump threads. exec
 * evaluates the arguments in this JVM through a new PsrvClient on the folder, capturing standard
 * output only and letting failures surface as exceptions.
 */
package com.dorsavia.psrv.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dorsavia.psrv.cli.tool.IOContext;

/** Runs PsrvClientMain in a child JVM, as a user would. */
public class Cli {
    /**
     * Exit status of the child JVM.
     */
    public final int exit;
    public final String out, err;

    private Cli(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    public static Cli run(File home, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", PsrvServer.classPath(), PsrvClientMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // HORIZON_HOME is set for the child only; the test JVM's own environment is left
        // unchanged.
        pb.environment().put("HORIZON_HOME", home.getPath());
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // Both streams are drained concurrently from the start, so a child writing much output
        // cannot block while stdin is written or during the wait.
        Thread t1 = pump(p.getInputStream(), out), t2 = pump(p.getErrorStream(), err);
        // The stream is closed even when stdin is null, giving the child end of input so a session
        // reading commands ends.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // A child still running after 60 s is killed and the call fails with the command line.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("CLI timed out: " + cmd);
        }
        // Joining the pumps ensures the buffers hold all the output before they are turned into
        // strings.
        t1.join();
        t2.join();
        return new Cli(p.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    private static Thread pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                // A read error ends the copy silently, keeping whatever was copied so far.
                in.transferTo(out);
            } catch (Exception ignored) {
            }
        });
        t.start();
        return t;
    }

    /** Runs the command line in this JVM through PsrvClient, as PsrvClientMain does; errors are thrown. */
    public static String exec(File home, String... args) throws Exception {
        // A new client for each call, built on the given folder.
        PsrvClient client = new PsrvClient(home);
        IOContext io = new IOContext();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only standard output is captured; the print stream flushes on each line into the buffer.
        io.setStdOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        client.setIOContext(io);
        client.eval(Arrays.asList(args), client.createExecContext(null), true);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "exit=" + exit + "\nout=" + out + "\nerr=" + err;
    }
}
