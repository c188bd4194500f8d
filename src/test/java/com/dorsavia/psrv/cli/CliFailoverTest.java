package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.util.rest.HttpException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** failover commands against a main server and its backup on loopback. */
public class CliFailoverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void activateBackupResolveWithoutConflict() throws Exception {
        File cli = tmp.newFolder("cli");
        try (PsrvServer main = new PsrvServer(tmp.newFolder("main"));
             PsrvServer backup = new PsrvServer(tmp.newFolder("backup"), "-Dpsrv.noBackupReboot=true", "-Dpsrv.allowSystemExit=false",
                     "-mainHost", "127.0.0.1", "-mainPort", String.valueOf(main.httpPort + 1))) {
            for (PsrvServer s : new PsrvServer[] {backup, main}) {
                Cli.exec(cli, "profile", s == main ? "default" : "backup");
                Cli.exec(cli, "host", "127.0.0.1");
                Cli.exec(cli, "config", "port", String.valueOf(s.httpPort));
                Cli.exec(cli, "login", "admin", "admin");
            }
            // a backup serves its login page first, then its routes, then connects to the main
            for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(300)) {
                try {
                    if (Cli.exec(cli, "-profile", "backup", "failover", "status").contains("standbyMode=true, connected=true")) break;
                } catch (IllegalArgumentException e) {
                    // 404 until its routes are up
                }
                if (System.currentTimeMillis() > end) fail("backup not in standby");
            }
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
