/*
 * Fetches the agent shell script from the server into var/agent under the agent home, retrying a
 * fixed number of times. Each attempt downloads to a sibling .tmp file, then moves it over the
 * final path and marks it executable, so a half-written download never replaces a working script.
 * Success is judged by a post-condition, the temp file gone and the script present, not by the
 * absence of exceptions. A test switch read at class load makes the move first take a file lock on
 * the existing script.
 */
package com.dorsavia.fmk2.agent;

import com.dorsavia.launchutils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class AgentScriptInstaller {

    public static final String SIMULATE_LOCK_PROP = "psrv.test.simulateLock";
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean SIMULATE_LOCK = Boolean.getBoolean(SIMULATE_LOCK_PROP);
    private final Path varDir;
    private final String baseUrl;

    public AgentScriptInstaller(AgentOptions opt) {
        this.varDir = opt.getHome().resolve("var");
        this.baseUrl = opt.getHttpProtocol() + "://" + opt.getHost() + ":" + opt.getPort();
    }

    public void doBackgroundInstall() {
        // Waits one second, then gives the download five attempts.
        sleep(1000);
        doInstall(5);
    }

    public void doInstall(int attempts) {
        // Without an existing var directory nothing is created or downloaded.
        if (!Files.isDirectory(varDir)) {
            Log.info("Ignoring script install because " + varDir + " is not a directory.");
            return;
        }

        int remaining = attempts;
        Path scriptFile = varDir.resolve("agent");
        // remaining is decremented before each pass, so attempts=5 runs passes with remaining 4
        // down to 0; attempts of zero or less skip the loop and return silently.
        while (--remaining >= 0) {
            try {
                doInstall(scriptFile);
            } catch (Exception e) {
                // Only the last pass rethrows; earlier failures are logged and the post-condition
                // decides whether to retry.
                if (remaining == 0) throw new RuntimeException(e);
                Log.error("install failed: ", e);
            }
            // Checked even after an exception, so a script already in place from a previous run
            // still counts as success.
            if (postCondition(scriptFile)) {
                Log.info("Successfully installed agent script in: " + scriptFile);
                return;
            } else {
                // On the last pass a failed post-condition throws, ending the background thread
                // with an error.
                if (remaining <= 0) throw new RuntimeException("Unable to install agent script");
                sleep(1000);
            }
            Log.info("Remaining attempts: " + remaining);
        }
    }

    private boolean postCondition(Path scriptFile) {
        Path tmpFile = toTempFile(scriptFile);
        return !Files.exists(tmpFile) && Files.isRegularFile(scriptFile);
    }

    private void doInstall(Path scriptFile) {
        Path tmpFile = toTempFile(scriptFile);
        try {
            download(baseUrl + "/api/download/agent.sh", tmpFile);
            moveToFinal(tmpFile, scriptFile);
        } catch (IOException e) {
            // A download or move failure is only fatal when no earlier script exists; otherwise
            // the old one is kept.
            if (!Files.isRegularFile(scriptFile)) {
                Log.error("Unable to install agent script.", e);
                throw new RuntimeException("Unable to install agent script", e);
            } else {
                Log.error("Unable to install agent script. Using existing one", e);
            }
        }
    }

    private void download(String url, Path dest) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, dest, REPLACE_EXISTING);
        }
    }


    private void moveToFinal(Path tmp, Path finalPath) throws IOException {
        ensureLock(finalPath);
        rename(tmp, finalPath);
        // The second argument limits the executable flag to the owner.
        if (!finalPath.toFile().setExecutable(true, true)) {
            Log.warn("Cannot set executable flag to " + finalPath);
        }
    }

    private void rename(Path tmp, Path finalPath) throws IOException {
        try {
            // Atomic replace is tried first; on file systems that cannot do it the plain move
            // still replaces the target.
            Files.move(tmp, finalPath, REPLACE_EXISTING, ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, finalPath, REPLACE_EXISTING);
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so later sleeps in the retry loop return at once
            // instead of waiting.
            Thread.currentThread().interrupt();
        }
    }

    private void ensureLock(Path path) {
        if (SIMULATE_LOCK) {
            // With nothing at the final path there is nothing to lock, so the move proceeds.
            if (!Files.exists(path)) return;
            try  {
                try (RandomAccessFile rw = new RandomAccessFile(path.toFile(),"rw");
                     FileLock lock = rw.getChannel().tryLock()) {
                    // tryLock returns null when another process holds the file; the
                    // IllegalStateException escapes the IOException handler and is caught by the
                    // retry loop. The lock is released as soon as this block ends.
                    if (lock == null) throw new IllegalStateException("unable to obtain lock on " + path);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Path toTempFile(Path orig) {
        // "agent" becomes "agent.tmp" in the same directory, keeping the rename within one file
        // system.
        return orig.resolveSibling(orig.getFileName().toString() + ".tmp");
    }
}
