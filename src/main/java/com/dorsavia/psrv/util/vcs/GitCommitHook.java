/*
 * Callback that adjusts a JGit commit command before it runs.
 */
package com.dorsavia.psrv.util.vcs;

import org.eclipse.jgit.api.CommitCommand;

public interface GitCommitHook {

    void commitHook(CommitCommand cmd);
}
