package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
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
    public void activateBackupAndResolve() throws Exception {
        File cli = tmp.newFolder("cli");
        try (PsrvServer main = new PsrvServer(tmp.newFolder("main"));
             PsrvServer backup = new PsrvServer(tmp.newFolder("backup"), "-Dpsrv.noBackupReboot=true",
                     "-mainHost", "127.0.0.1", "-mainPort", String.valueOf(main.httpPort + 1))) {
            for (PsrvServer s : new PsrvServer[] {backup, main}) {
                Cli.exec(cli, "profile", s == main ? "default" : "backup");
                Cli.exec(cli, "host", "127.0.0.1");
                Cli.exec(cli, "config", "port", String.valueOf(s.httpPort));
                Cli.exec(cli, "login", "admin", "admin");
            }
            assertEquals("true", Cli.exec(cli, "-profile", "backup", "failover", "status", "-prop", "standbyMode").trim());
            assertEquals("true", Cli.exec(cli, "failover", "status", "-prop", "connected").trim());
            try {
                Cli.exec(cli, "failover", "resolve", "main");
                fail();
            } catch (HttpException e) {
                assertEquals(e.getMessage(), 500, e.getResponseCode());
            }
            Cli.exec(cli, "-profile", "backup", "failover", "activate");
            assertEquals("true", Cli.exec(cli, "-profile", "backup", "failover", "status", "-prop", "takenOver").trim());
            try {
                Cli.exec(cli, "-profile", "backup", "failover", "activate");
                fail();
            } catch (HttpException e) {
                assertEquals(500, e.getResponseCode());
            }
        }
    }
}
