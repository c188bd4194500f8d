/*
 * Tags commits by appending a line with the application version, read from the given version
 * object each time a commit is made.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.psrv.PsrvVersion;

import org.eclipse.jgit.api.CommitCommand;

public class PsrvVersionHook implements GitCommitHook {
    private final PsrvVersion version;

    public PsrvVersionHook(PsrvVersion version) {
        this.version = version;
    }

    @Override
    public void commitHook(CommitCommand cmd) {
        cmd.setMessage(cmd.getMessage() + "\n(PSRV " + version.getAppVersion() + ")");
    }
}
