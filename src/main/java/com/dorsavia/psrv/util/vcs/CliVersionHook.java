/*
 * Appends the calling CLI's version, taken from the PSRV-CLI-Version request header, to the commit
 * message. It logs a warning with the client address when that version's major or minor part
 * differs from this server's. Commits made outside an HTTP request or without the header are left
 * untouched.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvVersion;

import flak.App;
import flak.Request;

import org.eclipse.jgit.api.CommitCommand;

public class CliVersionHook implements GitCommitHook {

    private static final Log log = Logging.get(CliVersionHook.class);

    private final App app;

    public CliVersionHook(App app) {
        this.app = app;
    }

    @Override
    public void commitHook(CommitCommand cmd) {
        Request req = app.getRequest();
        if (req != null) {
            String cliVersion = req.getHeader("PSRV-CLI-Version");
            String psrvVersion = PsrvVersion.PSRV_VERSION;
            if (cliVersion != null) {
                cmd.setMessage(cmd.getMessage() + "\n(PSRV-CLI " + cliVersion + ")");
                if (isDifferentVersion(cliVersion, psrvVersion)) {
                    log.warn("Detected CLI in wrong version: %s (instead of %s). Address = %s",
                                cliVersion, psrvVersion, req.getRemoteAddress());
                }
            }
        }
    }

    /**
     * "DEV" on either side disables the check. Comparison stops at the second dot: cli 1.4.2 and
     * server 1.4.7 match; 1.4 and 1.4.2 differ because only one has a second dot; 12.1 and 1.2
     * differ at the first dot.
     */
    private static boolean isDifferentVersion(String cli, String srv) {
        if (!"DEV".equals(cli) && !"DEV".equals(srv)) {
            int dot1 = cli.indexOf('.');
            int dot2 = srv.indexOf('.');
            if (dot1 != dot2) {
                return true;
            }

            dot1 = cli.indexOf('.', dot1 + 1);
            dot2 = srv.indexOf('.', dot2 + 1);

            return (dot1 != dot2 || (dot1 < 0 ? !cli.equals(srv) : !equals(cli, srv, dot1)));
        } else {
            return false;
        }
    }

    private static boolean equals(String s1, String s2, int length) {
        for (int i = 0; i < length; i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                return false;
            }
        }

        return true;
    }
}
