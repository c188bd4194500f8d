/*
 * Combines several commit hooks into one, applying each to the same commit command in the order
 * they were passed.
 */
package com.dorsavia.psrv.util.vcs;

import org.eclipse.jgit.api.CommitCommand;

public class MultiCommitHook implements GitCommitHook {
    private final GitCommitHook[] hooks;

    public MultiCommitHook(GitCommitHook... hooks) {
        this.hooks = hooks;
    }

    @Override
    public void commitHook(CommitCommand cmd) {
        for (GitCommitHook hook : hooks) {
            hook.commitHook(cmd);
        }
    }
}
