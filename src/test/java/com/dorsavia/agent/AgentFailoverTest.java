package com.dorsavia.agent;

import com.dorsavia.psrv.cli.Cli;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvServer;
import com.dorsavia.psrv.cli.http.SimpleClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.dorsavia.psrv.cli.PsrvServer.waitFor;

/** An agent connected to the main server moves to the backup when the backup takes over. */
public class AgentFailoverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static boolean call(Callable<Boolean> c) {
        try {
            return c.call();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void agentSwitchesToTheBackupThatTookOver() throws Exception {
        File cli = tmp.newFolder("cli"), home = new File(tmp.getRoot(), "agent"), log = new File(tmp.getRoot(), "agent.out");
        // the servers name their own host by the loopback interface instead of the machine's outer address
        String lo = "-Dpsrv.preferNetInterface=lo";
        try (PsrvServer main = new PsrvServer(tmp.newFolder("main"), lo);
             PsrvServer backup = new PsrvServer(tmp.newFolder("backup"), lo, "-Dpsrv.noBackupReboot=true", "-Dpsrv.allowSystemExit=false",
                     "-mainHost", "127.0.0.1", "-mainPort", String.valueOf(main.httpPort + 1))) {
            for (PsrvServer s : new PsrvServer[] {backup, main}) {
                Cli.exec(cli, "profile", s == main ? "default" : "backup");
                Cli.exec(cli, "host", "127.0.0.1");
                Cli.exec(cli, "config", "port", String.valueOf(s.httpPort));
                Cli.exec(cli, "login", "admin", "admin");
            }
            // the backup in standby, connected to the main, ends its launch
            waitFor(() -> call(() -> Cli.exec(cli, "-profile", "backup", "failover", "status").contains("standbyMode=true, connected=true")
                    && backup.get("/api/getStatus").contains("\"up\":true")));
            Cli.exec(cli, "env", "host", "add", "h1", "-noCheck");
            Process agent = PsrvServer.java(log, Agent.class.getName(), "-host", "127.0.0.1", "-port",
                    String.valueOf(main.httpPort + 1), "-home", home.getPath(), "-hostId", "h1");
            try {
                // the main sends its failover info (itself and the backup, both on loopback)
                waitFor(() -> Files.readString(log.toPath()).contains("Install failover info: FailoverInfoImpl{isBackup=false"));
                PsrvClient client = new PsrvClient(cli);
                client.setProfileName("backup", false);
                SimpleClient http = client.newHttpClient();
                Cli.exec(cli, "-profile", "backup", "failover", "activate");
                // the main terminates, the agent switches to the backup, which reaches it through the bus
                waitFor(() -> main.get("/api/getStatus").isEmpty() && Files.readString(log.toPath()).contains("Switching to backup"));
                waitFor(() -> call(() -> home.getPath().equals(http.getJSON("/api/agent/crontabSettings?hostId=h1", Map.class).get("agentHome"))));
            } finally {
                agent.destroy();
                agent.waitFor();
            }
        }
    }
}
