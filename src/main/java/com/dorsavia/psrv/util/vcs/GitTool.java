/*
 * Wraps a JGit repository with helpers that run a caller's action and then commit its changes,
 * report the work through an activity notifier, and pass a commit hook into the commits made
 * through GitUtil.commitDir and commitAll. Most commit helpers are synchronized on the instance,
 * so actions and commits run one at a time. They commit in a finally block, so changes are
 * committed even when the action throws. Pull, fetch and push get the SSH session factory built
 * from the private key path, and a read-only flag blocks some commit paths.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.fmk2.util.ThrowingSupplier;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.notif.ActivityNotifier;
import com.dorsavia.psrv.util.notif.DummyActivityNotifier;
import com.dorsavia.psrv.util.notif.impl.ActivityNotifierImpl;
import com.dorsavia.psrv.util.ssh.SSHUtil;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;

public class GitTool implements HasGit {

    private static final Log log = Logging.get(GitTool.class);

    /**
     * Not final because setNotif swaps it; a null passed to the constructor becomes a
     * DummyActivityNotifier.
     */
    private ActivityNotifier notif;
    private final Git git;
    private final SshSessionFactory sshSessionFactory;

    /**
     * Null until setCommitHook is called. It goes to the commitDir and commitAll calls but not to
     * commitDelete.
     */
    private GitCommitHook commitHook;

    /**
     * Checked only by the commitDir overloads and commitFiles; false by default.
     */
    private boolean readOnly;


    public GitTool(ActivityNotifierImpl notif, Git git, String privateKeyPath) {
        // privateKeyPath may be null, which leaves the agent or the OpenSSH config to supply the
        // key.
        this.sshSessionFactory = SSHUtil.createSshSessionFactory(privateKeyPath);

        this.notif = notif != null ? notif : new DummyActivityNotifier();
        this.git = git;
    }

    public void setCommitHook(GitCommitHook commitHook) {
        this.commitHook = commitHook;
    }

    public Collection<String> relativize(File...dir) {
        return GitUtil.relativize(git, dir);
    }

    @Override
    public synchronized <T> T commitDir(File dir, ThrowingSupplier<T> s, String message, Object...args) {
        // Checked first, so on a read-only repository the action never runs.
        checkReadOnly();
        // Example: message "Update %s" with argument "cfg" gives "Update cfg", used both as the
        // activity label and as the commit message.
        String msg = String.format(message, args);
        log.info("Commit: %s [%s]", msg, dir);
        return notif.function(msg, act -> {
            try {
                return s.get();
            } finally {
                // Because this runs in finally, whatever a failing action already wrote under dir
                // is still committed.
                GitUtil.commitDir(git, commitHook, msg, dir);
            }
        });
    }

    public void checkReadOnly() {
        if (readOnly) {
            throw new IllegalStateException("Repository is read-only. Use @UseLazyMirror(readOnly = false) to disable");
        }
    }

    @Override
    public synchronized <T> T commitDelete(File dir, ThrowingSupplier<T> s, String message, Object...args) {
        String msg = String.format(message, args);
        log.info("Commit delete: %s [%s]", msg, dir);
        return notif.function(msg, act -> {
            try {
                return s.get();
            } finally {
                GitUtil.commitDelete(git, msg, dir);
            }
        });
    }

    @Override
    public synchronized void commitDir(File dir, ThrowingRunnable s, String message, Object...args) {
        String msg = String.format(message, args);
        log.info("Commit: %s [%s]", msg, dir);
        checkReadOnly();
        notif.run(msg, () -> {
            try {
                s.run();
            } finally {
                GitUtil.commitDir(git, commitHook, msg, dir);
            }
        });
    }

    @Override
    public synchronized void commit(ThrowingRunnable r, String message, Object...args) {
        String msg = String.format(message, args);
        log.info("Commit: %s [ALL REPO]", msg);
        notif.run(msg, () -> {
            try {
                r.run();
            } finally {
                // Commits every change in the work tree, not only what r touched.
                GitUtil.commitAll(git, commitHook, msg);
                log.info("Commit done");
            }
        });
    }

    @Override
    @Deprecated
    public synchronized <T> T commit(ThrowingSupplier<T> r, String format, Object...args) {
        String msg = String.format(format, args);
        log.info("Commit: %s [ALL REPO]", msg);
        return notif.function(msg, act -> {
            try {
                return r.get();
            } finally {
                GitUtil.commitAll(git, commitHook, msg);
            }
        });
    }

    @Override
    public synchronized <T> T commit(ThrowingFunction<GitTransaction,T> r, String format, Object...args) {
        // trx opens the notifier activity, and the transaction commits in finally even when r
        // throws.
        GitTransaction trx = trx(format, args);
        try {
            return r.apply(trx);
        } finally {
            trx.commit();
        }
    }

    @Override
    public void commitTrx(ThrowingConsumer<GitTransaction> r, String format, Object...args) {
        GitTransaction trx = trx(format, args);
        try {
            r.accept(trx);
        } finally {
            trx.commit();
        }
    }

    public synchronized void commitFiles(Collection<File> files, String message) {
        checkReadOnly();
        // Commits only the given files, with no notifier activity.
        GitUtil.commitDir(git, commitHook, message, files.toArray(new File[0]));
    }

    @Override
    public boolean isClean() {
        return GitUtil.isClean(git);
    }

    @Override
    public void printStatus() throws GitAPIException {
        GitUtil.printStatus(git.status().call(), System.out::println, false);
    }

    @Override
    public Git git() {
        return git;
    }

    public GitTool disableNotif() {
        // The copy uses a DummyActivityNotifier and an SSH factory with no key path, so its
        // transport commands authenticate through the agent or the OpenSSH config even when this
        // instance uses a key file.
        GitTool gitTool = new GitTool(null, git, null);
        gitTool.setCommitHook(commitHook);
        gitTool.setReadOnly(readOnly);
        return gitTool;
    }

    public PullCommand pull(boolean rebase) {
        // With rebase true, local commits are replayed onto the fetched branch instead of merged.
        return configureTransport(git.pull()).setRebase(rebase);
    }

    public FetchCommand fetch() {
        return configureTransport(git.fetch());
    }

    public PushCommand push() {
        return configureTransport(git.push());
    }

    private <T extends TransportCommand<?,?>> T configureTransport(T command) {
        if (sshSessionFactory != null) {
            // The callback installs the factory only on SSH transports; HTTP and local remotes
            // keep their own handling.
            command.setTransportConfigCallback(t -> {
                if (t instanceof SshTransport) {
                    ((SshTransport) t).setSshSessionFactory(sshSessionFactory);
                }
            });
        }
        return command;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Ref resetHard() throws GitAPIException {
        // Discards uncommitted changes to tracked files and the index, as git reset --hard does;
        // untracked files stay.
        return git().reset().setMode(ResetCommand.ResetType.HARD).call();
    }

    public GitTransaction trx() {
        return new GitTransaction(this);
    }

    public GitTransaction trx(String msg, Object... args) {
        String commitMessage = String.format(msg, args);
        // The notifier receives the raw format and args, while the transaction gets the formatted
        // text.
        return new GitTransaction(this, commitMessage, notif.start(msg, args));
    }

    public GitTransaction run(ThrowingConsumer<GitTransaction> cmd) {
        return trx().run(cmd);
    }

    public void setNotif(ActivityNotifierImpl notif) {
        this.notif = notif;
    }
}
