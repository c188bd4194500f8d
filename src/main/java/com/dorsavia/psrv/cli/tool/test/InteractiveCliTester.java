/*
 * Drives a Command's interactive loop on a background thread so a test can talk to it like a user.
 * Lines given to exec travel through a pipe into the command's standard input, and everything it
 * prints to stdout or stderr arrives as trimmed strings in one shared queue, stderr entries
 * prefixed with "ERR: ". The test then pops those entries with a timeout and checks them exactly
 * or by regular expression. When the loop returns, its result is stored for getExitStatus. Dispose
 * closes the pipe writer so the reader sees end of stream, and join waits for the thread.
 */
package com.dorsavia.psrv.cli.tool.test;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.IOContext;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.util.Disposeable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Интерактивный CLI тестер
 */
public class InteractiveCliTester implements Disposeable {
    private static final Log log = Logging.get(InteractiveCliTester.class);

    private final LinkedBlockingQueue<String> queue;
    private final PipedWriter writer;
    private final IOContext io;
    private final Thread thread;

    /**
     * Written by the loop thread and read by the test thread, hence volatile; stays at the initial
     * -42 until the loop returns, and also if it ends by an exception.
     */
    private volatile int exitStatus = -42;
    /**
     * How long pop waits for the next queued message before failing.
     */
    private long defaultTimeoutMillis = 3000;

    public InteractiveCliTester(Command cli) throws IOException {
        queue = new LinkedBlockingQueue<>();
        io = new IOContext();
        // Both streams feed the same queue, so stdout and stderr messages are interleaved in the
        // order they were written.
        io.setStdOut(new PrintStream(new MQOutputStream(queue, "")));
        io.setStdErr(new PrintStream(new MQOutputStream(queue, "ERR: ")));
        PipedReader reader = new PipedReader();
        // Connecting the writer to the reader here means every exec call becomes input for the
        // command's BufferedReader.
        writer = new PipedWriter(reader);
        io.setStdIn(new BufferedReader(reader));

        // Must happen before the thread starts so the loop reads from the pipe and writes to the
        // queue.
        cli.setIOContext(io);

        thread = new Thread(()-> {
            try {
                final ParseContext ctx = cli.createExecContext(null);
                ctx.setBreakOnError(false);
                exitStatus = cli.interactiveLoop(ctx);
            } catch (Exception e) {
                // The exception leaves the thread uncaught, so exitStatus is never assigned.
                throw ExceptUtils.rethrow(e);
            }
        }, "InteractiveCliTester");
        thread.start();
    }

    public void exec(String s) throws Exception {
        log.info(s);
        // The line terminator lets the BufferedReader return the line; the write blocks if the
        // pipe buffer is full until the loop reads.
        writer.write(s+"\r\n");
        writer.flush();
    }

    @Override
    public void dispose() throws Exception {
        writer.close();
    }

    public String pop() throws InterruptedException {
        // A null result means nothing arrived within the timeout, which becomes a
        // RuntimeException.
        String msg = queue.poll(defaultTimeoutMillis, TimeUnit.MILLISECONDS);
        if( msg == null) {
            throw new RuntimeException("No event received");
        }
        return msg;
    }

    public void setInteractive(boolean x) {
        io.setInteractive(x);
    }

    public void pop(String expected) throws InterruptedException {
        String popped = pop();
        if( !expected.equals(popped) ) {
            throw new java.lang.AssertionError("Expecting '"+expected+"' but got '"+popped+"'");
        }
    }

    public void popRegex(String pat) throws InterruptedException {
        // Newlines become ';' so multi-line output fits one pattern, for example "a\nb" turns into
        // "a;b" and matches "a;.*"; matches requires the whole string to fit.
        String popped = pop().replace('\n',';');
        if( !popped.matches(pat) ) {
            throw new java.lang.AssertionError("Expecting '"+pat+"' but got '"+popped+"'");
        }
    }

    public void join(long timeout) throws InterruptedException {
        // Returns after the timeout even if the loop is still running; it does not report which
        // happened.
        thread.join(timeout);
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void setDefaultTimeoutMillis(long defaultTimeoutMillis) {
        this.defaultTimeoutMillis = defaultTimeoutMillis;
    }
}
