/*
 * Manages a local Git working copy through JGit. initGitEnv opens or initialises the repository
 * and creates the GitTool; checkPullFromRemoteRepo binds an unbound repository to a remote and
 * keeps the configured branch checked out; dispose closes the repository. initGitEnv must run
 * before checkPullFromRemoteRepo, gt or dispose, because those use git and gitTool without null
 * checks. Fetch and checkout report progress through the activity notifier when one is set, and
 * setActivityNotifier must come before initGitEnv for GitTool to receive it.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.notif.impl.ActivityNotifierImpl;
import com.dorsavia.psrv.util.vcs.GitProgressMonitor;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.psrv.util.vcs.GitUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;

public class GitRepoClone {
		private static final Log log=Logging.get(GitRepoClone.class);
		private final File root;
		/**
		 * Passed on to GitTool through setReadOnly.
		 */
		private final boolean readOnly;
		private final String privateKeyPath;
		private ActivityNotifierImpl notif;
		private Git git;
		private GitTool gitTool;

		public GitRepoClone(File root,boolean readOnly,String privateKeyPath) {
			this.root=root;
			this.readOnly=readOnly;
			this.privateKeyPath=privateKeyPath;
		}

		public void setActivityNotifier(ActivityNotifierImpl notif) {
			this.notif=notif;
		}

		public void initGitEnv(boolean commitChanges) {
			// init git
			if (git == null || gitTool == null) {
				git = GitUtil.getOrInit(root, commitChanges);
				gitTool = new GitTool(notif, git,privateKeyPath);
				gitTool.setReadOnly(readOnly);
			}
		}

		public GitTool gt() {
			return gitTool;
		}

		public void checkPullFromRemoteRepo(String remoteRepoURI, String branch) throws Exception {
			// Binds only when the repository has no remote yet and a non-blank URI is given;
			// otherwise only the branch check below runs.
			if (!GitUtil.isBound(root) && remoteRepoURI != null && !remoteRepoURI.trim().isEmpty()) {
				// set branch tracked
				log.info("Binding repository to remote: %s", remoteRepoURI);
				StoredConfig targetConfig = git.getRepository().getConfig();
				// Makes the branch track origin and pull with rebase; for branch "main" this
				// stores remote=origin and merge=refs/heads/main.
				targetConfig.setString("branch", branch, "remote", "origin");
				targetConfig.setString("branch", branch, "merge", "refs/heads/" + branch);
				targetConfig.setString("branch", branch, "rebase", "true");

				// set repo tracked
				RemoteConfig config = new RemoteConfig(targetConfig, "origin");
				config.addURI(new URIish(remoteRepoURI));
				// Maps every remote branch under refs/remotes/origin/, which the later start point
				// "origin/"+branch relies on.
				config.addFetchRefSpec(new RefSpec("+refs/heads/*:refs/remotes/origin/*"));
				config.update(targetConfig);
				// Turns off line-ending conversion so files are checked out byte for byte.
				targetConfig.setBoolean("core", null, "autocrlf", false);
				// Saves the settings to the repository config before the fetch runs.
				targetConfig.save();

				// clone
				log.info("Cloning %s into %s", remoteRepoURI, root);
				cloneFromRepo(git, branch);
			}
			// Checked again because the binding above may have just made it true.
			if (GitUtil.isBound(root)) {
				// Strips the "refs/heads/" prefix, e.g. "refs/heads/main" becomes "main".
				String currentBranch = git.getRepository().getFullBranch().replaceFirst("^refs/heads/", "");
				if (!branch.equals(currentBranch)) {
					log.warn("Current branch is %s, configured branch is %s. Resetting!", currentBranch, branch);
					// Forces checkout of the configured branch, then hard-resets it to origin's
					// copy, discarding local changes.
					git.checkout().setName(branch).setForceRefUpdate(true).call();
					git.reset().setRef("origin/" + branch).setMode(ResetCommand.ResetType.HARD).call();
				}
			}
		}

		private void cloneFromRepo(Git git, String branch) throws GitAPIException, IOException {
			FetchCommand cmd = gitTool.fetch();
			callWithProgress("Fetching from remote repository", cmd);

			// Checks out nothing when the repository has no refs at all after the fetch.
			if (git.getRepository().getAllRefsByPeeledObjectId().size() > 0) {
				List<Ref> refs = git.branchList().call();
				boolean masterBranchExists = refs.stream()
						.anyMatch(ref -> ref.getName().equals("refs/heads/" + branch));
				// An existing local branch of the same name is renamed to branch+"_backup", e.g.
				// "main_backup", so the checkout can create a fresh branch tracking origin.
				if (masterBranchExists) {
					git.branchRename().setNewName(branch + "_backup").setOldName(branch).call();
				}
				CheckoutCommand checkout = git.checkout().setStartPoint("origin/" + branch).setCreateBranch(true)
						.setName(branch).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
				callWithProgress("Checking out " + branch + " branch", checkout);
			}
		}

		private void callWithProgress(String msg, GitCommand<?> cmd) throws GitAPIException {
			// With a notifier, the command runs inside an activity with a progress monitor
			// attached; without one it runs directly and reports no progress.
			if (notif != null)
				notif.start(msg, act -> {
					setProgressMonitor(cmd, act).call();
				});
			else
				cmd.call();
		}

		private GitCommand<?> setProgressMonitor(GitCommand<?> cmd, ActivityManager act) {
			// Supports only fetch and checkout commands; any other command type throws
			// IllegalStateException.
			if (cmd instanceof FetchCommand)
				return ((FetchCommand) cmd).setProgressMonitor(new GitProgressMonitor(act));
			else if (cmd instanceof CheckoutCommand)
				return ((CheckoutCommand) cmd).setProgressMonitor(new GitProgressMonitor(act));
			else
				throw new IllegalStateException();
		}
		
		public void dispose() {
			git.close();
		}
		
		public boolean isBound() throws IOException {
			// Returns false before initGitEnv without checking the disk.
			return git != null && GitUtil.isBound(root);
		}
	}
