package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.util.rest.HttpException;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** failover commands against a main server and its backup on loopback. */
public class CliFailoverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Points a CLI profile at the server and logs in; "default" (the main) stays the current profile. */
    static void login(File cli, String profile, PsrvServer s) throws Exception {
        Cli.exec(cli, "profile", profile);
        Cli.exec(cli, "host", "127.0.0.1");
        Cli.exec(cli, "config", "port", String.valueOf(s.httpPort));
        Cli.exec(cli, "login", "admin", "admin");
        Cli.exec(cli, "profile", "default");
    }

    /** Runs the command line until its output contains text, for 30 s at most. */
    static void await(File cli, String text, String... args) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(300)) {
            try {
                if (Cli.exec(cli, args).contains(text)) return;
            } catch (HttpException e) {
                // 404: a backup serves its login page first, then its routes
                if (e.getResponseCode() != 404) throw e;
            }
            if (System.currentTimeMillis() > end) fail(text + " never in " + Arrays.toString(args));
        }
    }

    /** A backup that connects to the main and is in standby. */
    static PsrvServer backup(File cli, File home, PsrvServer main) throws Exception {
        PsrvServer b = new PsrvServer(home, "-Dpsrv.noBackupReboot=true", "-Dpsrv.allowSystemExit=false",
                "-mainHost", "127.0.0.1", "-mainPort", String.valueOf(main.httpPort + 1));
        login(cli, "backup", b);
        await(cli, "standbyMode=true, connected=true", "-profile", "backup", "failover", "status");
        return b;
    }

    @Test
    public void resolveConflictThenActivateBackup() throws Exception {
        File cli = tmp.newFolder("cli"), home = tmp.newFolder("backup");
        try (PsrvServer main = new PsrvServer(tmp.newFolder("main"))) {
            login(cli, "default", main);
            Cli.exec(cli, "env", "set", "side=main0");
            // the backup gets the main's environment, then changes its own while in standby (nothing goes back to the main)
            try (PsrvServer b = backup(cli, home, main)) {
                await(cli, "main0", "-profile", "backup", "env", "get", "side");
                Cli.exec(cli, "-profile", "backup", "env", "set", "side=backup");
            }
            // while the backup is down the main changes too: on reconnection the histories have diverged
            Cli.exec(cli, "env", "set", "side=main");
            try (PsrvServer b = backup(cli, home, main)) {
                await(cli, "hasConflicts=true", "failover", "status");
                Cli.exec(cli, "failover", "resolve", "backup");
                assertEquals("false", Cli.exec(cli, "failover", "status", "-prop", "hasConflicts").trim());
                await(cli, "backup", "env", "get", "side");
                await(cli, "backup", "-profile", "backup", "env", "get", "side");
                assertEquals("true", Cli.exec(cli, "failover", "status", "-prop", "connected").trim());
                try {
                    Cli.exec(cli, "failover", "resolve", "main");
                    fail();
                } catch (HttpException e) {
                    assertTrue(e.getMessage(), e.getResponseCode() == 500 && e.getMessage().contains("no conflict to resolve"));
                }
                Cli.exec(cli, "-profile", "backup", "failover", "activate");
                assertEquals("true", Cli.exec(cli, "-profile", "backup", "failover", "status", "-prop", "takenOver").trim());
            }
        }
    }
}
