/*
 * Static JGit helpers for a repository's working tree: opening or creating it, staging and
 * committing changes, paging unified diffs by line, streaming diffs to a structured output,
 * restoring an earlier tree as a new commit, finding commits by time, listing history, exporting
 * bundles and archives, and predicting paths changed on both a branch and its origin counterpart.
 * Most methods take an open Git and leave closing it to the caller, while isBound opens and closes
 * its own. The commit helpers log failures instead of throwing them. The two nested streams work
 * as a pair for diff paging: one counts lines and the other passes through a window of them.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.spi.ZipperConsumer;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.vcs.diff.DiffLayout;
import com.dorsavia.psrv.util.vcs.diff.DiffOutput;
import com.dorsavia.psrv.util.vcs.diff.JsonDiffOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.ArchiveCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.EmptyCommitException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.errors.CheckoutConflictException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.BundleWriter;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Simple JGit utility implementation
 */
public class GitUtil {

	private static final Log log = Logging.get(GitUtil.class);

	private static final char LF = '\n';

	/**
	 * Discards every byte and counts LF bytes; the count is cumulative and never reset, so
	 * getDiffContentRaw reads a running total after each diff entry.
	 */
	static class LineCounterOutputStream extends OutputStream {

		int lineCount = 0;

		/**
		 * Only the single-byte write is overridden; OutputStream's default array write sends each
		 * byte through here, so every write path is counted.
		 */
		@Override
		public void write(int b) throws IOException {
			if (b == LF) {
				lineCount++;
			}
		}

		public int getLineCount() {
			return lineCount;
		}
	}

	static class SubFilterOutputStream extends OutputStream {

		int line = 0;
		final int start;
		final int end;
		OutputStream dest;

		public SubFilterOutputStream(int skip, int limit, OutputStream dest) {
			this.start = skip;
			this.end = skip + limit;
			this.dest = dest;
		}

		@Override
		public void write(int b) throws IOException {
			// The range check comes before the increment, so the LF that ends a line is written
			// along with that line.
			if (line >= start && line < end) {
				dest.write(b);
			}
			if (b == LF) {
				line++;
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Once the window has been passed, whole chunks are dropped without scanning them.
			if (line >= end) {
				return;
			}
			int lfCount = countLineFeed(b, off, len);
			// After this chunk even its last, possibly partial, line would still lie before the
			// window, so only the line count advances.
			if (lfCount + line < start) {
				line += lfCount;
				return;
			}
			if (line < end - lfCount && line >= start) {
				line += lfCount;
				dest.write(b, off, len);
			} else {
				// The chunk straddles a window boundary, so the same per-byte rule as write(int)
				// is applied.
				for (int i = off; i < off + len; i++) {
					byte o = b[i];
					if (line >= start && line < end) {
						dest.write(o);
					}
					if (o == LF) {
						line++;
					}
				}
			}
		}

		private int countLineFeed(byte[] b, int off, int len) {
			int endingCount = 0;
			for (int i = off; i < off + len; i++) {
				if (b[i] == LF) {
					endingCount++;
				}
			}
			return endingCount;
		}
	}

	/**
	 * True only when dir has a .git entry and a URL for the remote named origin; any other remote
	 * name does not count.
	 */
	public static boolean isBound(File dir) throws IOException {
		if (!GitUtil.isGitInit(dir)) {
			return false;
		}
		Git git = Git.open(dir);
		boolean res = GitUtil.hasRemote(git);
		git.close();
		return res;
	}

	public static boolean hasRemote(Git git) {
		StoredConfig config = git.getRepository().getConfig();
		String url = config.getString("remote", "origin", "url");
		return url != null;
	}

	/**
	 * Any status failure is logged and reported as not clean.
	 */
	public static boolean isClean(Git git) {
		try {
			return git.status().call().isClean();
		} catch (GitAPIException e) {
			log.error(e, e);
			return false;
		}
	}

	/**
	 * Commits only changes under the given directories. The status is limited to those paths, and
	 * nothing is staged or committed when they are clean. The hook may adjust the CommitCommand
	 * before it runs. Any exception is logged and swallowed.
	 */
	static void commitDir(Git git, GitCommitHook hook, String message, File... dirs) {
		if (log.isDebugEnabled()) {
			log.debug("commitDir " + dirs.length + " dirs: " + Arrays.toString(dirs));
		}
		// When every dir is null or the work tree root itself, this is empty, so the status covers
		// the whole tree but the loop below stages nothing.
		Collection<String> files = relativize(git, dirs);
		try {
			StatusCommand status = git.status();
			for (String path : files) {
				status.addPath(path);
			}
			if (!status.call().isClean()) {
				for (String path : files) {
					// setUpdate(true) stages changes and deletions of tracked files, and the plain
					// add that follows stages new and modified files; the two together cover both.
					git.add().addFilepattern(path).setUpdate(true).call();
					git.add().addFilepattern(path).call();
				}
				if (log.isDebugEnabled()) {
					log.debug("Committing with message: %s", message);
				}
				try {
					// With setAllowEmpty(false), a commit that would not change the tree raises
					// EmptyCommitException, which is caught below.
					CommitCommand cmd = git.commit().setAllowEmpty(false).setMessage(message);
					if (hook != null) {
						hook.commitHook(cmd);
					}
					cmd.call();
				} catch (EmptyCommitException e) {
					//nothing to commit
				}

				if (log.isDebugEnabled()) {
					log.debug("Done");
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Repository is clean");
				}
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Turns files into slash-separated paths relative to the work tree, as JGit path patterns
	 * need. For example, root /repo and /repo/a/b give "a/b". Null entries and the root itself are
	 * dropped, the root because it would relativize to an empty path.
	 */
	static Collection<String> relativize(Git git, File... dir) {
		Path root = git.getRepository().getWorkTree().getAbsoluteFile().toPath();
		return Stream.of(dir).filter(Objects::nonNull).
				map(File::getAbsoluteFile).
				map(File::toPath).filter(p -> !p.equals(root)).
				map(root::relativize).
				map(Object::toString).
				map(rel -> rel.replace('\\', '/')).collect(Collectors.toList());
	}

	/**
	 * Runs git rm for each file, then makes one commit for all of them; GitAPIException is logged,
	 * not thrown.
	 */
	public static void commitDelete(Git git, String message, File... files) {
		try {
			for (File file : files) {
				if (log.isDebugEnabled()) {
					log.debug("Removing " + file);
				}
				Path path = git.getRepository().getWorkTree().toPath();
				// Unlike relativize, the file is not made absolute first, and Path.relativize
				// throws IllegalArgumentException when one path is absolute and the other
				// relative; that exception is not caught here.
				Path rel = path.relativize(file.toPath());
				git.rm().addFilepattern(rel.toString().replace('\\', '/')).call();
			}
			if (log.isDebugEnabled()) {
				log.debug("Committing with message: %s", message);
			}
			try {
				git.commit().setAllowEmpty(false).setMessage(message).call();
			} catch (EmptyCommitException e) {
				// this is OK if no real changes are made, but the remove is already done.
			}
			if (log.isDebugEnabled()) {
				log.debug("Done");
			}
		} catch (GitAPIException ex) {
			log.error(ex, ex);
		}
	}

	public static void commitAll(Git git, String message) {
		commitAll(git, null, message);
	}

	/**
	 * Stages and commits every reported change in the whole work tree, logging the status and the
	 * elapsed times; any exception is logged and swallowed.
	 */
	public static void commitAll(Git git, GitCommitHook hook, String message) {
		try {
			long time = System.currentTimeMillis();
			Status status = git.status().call();
			long statusTime = System.currentTimeMillis() - time;
			// Moving the start time forward makes the later "Committed" log cover only the staging
			// and commit phase.
			time += statusTime;
			if (!status.isClean()) {
				log.info("Git status executed in %dms. Repo not clean: %s",
						statusTime, git.getRepository().getWorkTree());
				printStatus(status, log::info, false);
				//exclude IgnoredNotInIndex & UntrackedFolders from commit
				GitUtil.addAll(git, status).call();
				if (log.isDebugEnabled()) {
					log.debug("Committing with message: %s", message);
				}

				try {
					// setAll(true) also stages modified and deleted tracked files at commit time,
					// like git commit -a.
					CommitCommand cmd = git.commit().setAllowEmpty(false).setAll(true).setMessage(message);
					if (hook != null) {
						hook.commitHook(cmd);
					}
					cmd.call();

				} catch (EmptyCommitException e) {
					//nothing to commit
				}
				log.info("Committed dirty files in %dms", System.currentTimeMillis() - time);
			} else {
				log.info("Git status executed in %dms. Repo is clean: %s",
						statusTime, git.getRepository().getWorkTree());
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	@NotNull
	public static Git getOrInit(File dir, boolean commitChanges) {
		Git git;
		try {
			if (GitUtil.isGitInit(dir)) {
				git = Git.open(dir);
			} else {
				git = Git.init().setDirectory(dir).call();
				StoredConfig config = git.getRepository().getConfig();
				config.setString("core", null, "filemode", "false");
				config.save();
			}
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
		if (commitChanges) {
			GitUtil.commitAll(git, "Committing files found when starting...");
		}
		return git;
	}

	/**
	 * Only checks that a .git entry exists; it does not check that the entry is a valid
	 * repository.
	 */
	public static boolean isGitInit(File dir) {
		File gitDir = new File(dir, ".git");
		return gitDir.exists();
	}

	/**
	 * Builds the AddCommand but does not run it; the caller must call call(). Paths from the
	 * IgnoredNotInIndex and UntrackedFolders categories are never added.
	 */
	public static AddCommand addAll(Git git, Status status) {
		AddCommand add = git.add();
		status.getAdded().forEach(add::addFilepattern);
		status.getChanged().forEach(add::addFilepattern);
		status.getConflicting().forEach(add::addFilepattern);
		status.getModified().forEach(add::addFilepattern);
		status.getRemoved().forEach(add::addFilepattern);
		status.getMissing().forEach(add::addFilepattern);
		status.getUntracked().forEach(add::addFilepattern);
		return add;
	}

	/**
	 * Sends one line per non-empty status category to println; logAll adds the ignored and
	 * untracked-folder categories. Exceptions, including those from println, are logged.
	 */
	public static void printStatus(Status status, Consumer<String> println, boolean logAll) {
		try {
			logIf(println, "Added: ", status.getAdded());
			logIf(println, "Changed: ", status.getChanged());
			logIf(println, "Conflicting: ", status.getConflicting());
			logIf(println, "ConflictingStageState: ", status.getConflictingStageState().values());
			if (logAll) {
				logIf(println, "IgnoredNotInIndex: ", status.getIgnoredNotInIndex());
				logIf(println, "UntrackedFolders: ", status.getUntrackedFolders());
			}
			logIf(println, "Missing: ", status.getMissing());
			logIf(println, "Modified: ", status.getModified());
			logIf(println, "Removed: ", status.getRemoved());
			logIf(println, "Untracked: ", status.getUntracked());

		} catch (Exception e) {
			log.error(e);
		}

	}

	private static void logIf(Consumer<String> println, String prefix, Collection<?> set) {
		if (!set.isEmpty()) {
			println.accept(prefix + set);
		}
	}

	/**
	 * Builds tree iterators for the two ids, which are read as trees. A null side becomes an empty
	 * tree, so every path shows as added or deleted. The reader is closed on return, after scan
	 * has used the iterators.
	 */
	private static List<DiffEntry> scanDiff(Repository repository, ObjectId fromId, ObjectId toId,
			DiffFormatter fmt) throws IOException {
		AbstractTreeIterator oldTree;
		try (ObjectReader reader = repository.newObjectReader()) {
			if (fromId != null) {
				CanonicalTreeParser it = new CanonicalTreeParser();
				it.reset(reader, fromId);
				oldTree = it;
			} else {
				oldTree = new EmptyTreeIterator();
			}

			AbstractTreeIterator newTree;
			if (toId != null) {
				CanonicalTreeParser it = new CanonicalTreeParser();
				it.reset(reader, toId);
				newTree = it;
			} else {
				newTree = new EmptyTreeIterator();

			}
			return fmt.scan(oldTree, newTree);
		}
	}

	public static byte[] getDiffContentRaw(Git git, ObjectId fromId, ObjectId toId, int limit, int skip)
			throws IOException {
		Repository repository = git.getRepository();

		LineCounterOutputStream outCounter = new LineCounterOutputStream();
		DiffFormatter fmtCounter = new DiffFormatter(outCounter);
		fmtCounter.setRepository(repository);
		fmtCounter.setDetectRenames(false);

		int i;
		List<Integer> linesPerEntry = new ArrayList<>();
		List<DiffEntry> result = scanDiff(repository, fromId, toId, fmtCounter);
		for (DiffEntry diffEntry : result) {
			fmtCounter.format(diffEntry);
			linesPerEntry.add(outCounter.getLineCount());
		}

		int entryBegin;
		for (entryBegin = 0; entryBegin < linesPerEntry.size(); entryBegin++) {
			if (linesPerEntry.get(entryBegin) >= skip) {
				break;
			}
		}

		int offsetSkip = entryBegin > 0 ? (skip - linesPerEntry.get(entryBegin - 1)) : skip;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SubFilterOutputStream sub = new SubFilterOutputStream(offsetSkip, limit, out);
		DiffFormatter fmt = new DiffFormatter(sub);
		fmt.setRepository(repository);
		fmt.setDetectRenames(false);

		for (i = entryBegin; i < result.size(); i++) {
			// linesPerEntry.get(i - 1) is the global line at which entry i starts; once that lies
			// past skip+limit, no later entry can add output.
			if (i > 0 && linesPerEntry.get(i - 1) > limit + skip) {
				break;
			}
			DiffEntry diffEntry = result.get(i);
			fmt.format(diffEntry);
		}
		return out.toByteArray();
	}

	/**
	 * Streams the diff between two trees into output through DiffLayout. The formatter here is
	 * used only to scan for entries, writes to a null stream, and is closed before the layout
	 * starts. A JsonDiffOutput.Stop thrown during layout ends the output early without an error.
	 */
	public static void getDiffContentJson(Git git, ObjectId fromId, ObjectId toId, DiffOutput output)
			throws IOException {
		Repository repository = git.getRepository();
		DiffFormatter fmt = new DiffFormatter(NullOutputStream.INSTANCE);
		fmt.setRepository(repository);
		fmt.setDetectRenames(false);

		List<DiffEntry> result = scanDiff(repository, fromId, toId, fmt);
		fmt.close();
		try (DiffLayout layout = new DiffLayout(repository, output)) {
			for (DiffEntry ent : result) {
				layout.format(ent);
			}
		} catch (JsonDiffOutput.Stop stop) {
			//silently ignore
		}
	}

	/**
	 * Makes a new commit on top of HEAD whose tree equals that of the given revision, checks that
	 * tree out into the index and work tree, and then moves HEAD, so history is kept. An
	 * unresolvable revision gives IllegalArgumentException.
	 */
	public static RevCommit revertToState(Git git, String commit) throws IOException {
		Repository repo = git.getRepository();
		ObjectId commitId = repo.resolve(commit);
		ObjectId head = repo.resolve("HEAD");
		if (commitId == null) {
			throw new IllegalArgumentException("invalid commit " + commit);
		}
		RevCommit revCommit = repo.parseCommit(commitId);

		// new commit on top of HEAD carrying the tree of the target commit
		CommitBuilder commitBuilder = new CommitBuilder();
		commitBuilder.setTreeId(revCommit.getTree());
		String commitMessage = "Revert state to " + revCommit.getShortMessage();
		commitBuilder.setMessage(commitMessage);
		// The author and committer come from the repository's configured user identity.
		PersonIdent ident = new PersonIdent(repo);
		commitBuilder.setAuthor(ident);
		commitBuilder.setCommitter(ident);
		commitBuilder.setParentId(head);

		ObjectId inserted;
		try (ObjectInserter inserter = repo.newObjectInserter()) {
			// The commit object is inserted before checkout; if checkout fails, HEAD is left
			// unchanged.
			inserted = inserter.insert(commitBuilder);
		}
		// The index stays locked during checkout and is unlocked in finally even when checkout
		// throws.
		DirCache dc = repo.lockDirCache();
		try {
			DirCacheCheckout checkout = new DirCacheCheckout(repo, dc, revCommit.getTree());
			checkout.setFailOnConflict(false);
			try {
				checkout.checkout();
			} catch (CheckoutConflictException cce) {
				// The conflicting paths are logged before the exception is rethrown to the caller.
				log.error("Conflicts found on checkout: " + checkout.getConflicts());
				throw cce;
			}
		} finally {
			dc.unlock();

		}

		RefUpdate ru = repo.updateRef("HEAD");
		ru.setNewObjectId(inserted);
		ru.setRefLogMessage("commit: " + commitMessage, false);
		// forceUpdate moves HEAD even when the move is not a fast-forward; only LOCK_FAILURE is
		// treated as an error.
		if (ru.forceUpdate() == RefUpdate.Result.LOCK_FAILURE) {
			throw new JGitInternalException(MessageFormat
					.format(JGitText.get().cannotLock, ru.getName()));
		}

		ObjectId origHead = ru.getOldObjectId();
		// The previous HEAD is kept as ORIG_HEAD.
		if (origHead != null) {
			repo.writeOrigHead(origHead);
		}

		return repo.parseCommit(inserted);
	}

	/**
	 * Walks from HEAD newest-first by commit time and returns the first commit at or before the
	 * instant, compared in whole seconds. For example, commits at 100, 200 and 300 with an instant
	 * of 250 give the one at 200. Returns null when there is no HEAD, no commit is old enough, or
	 * an error occurs (which is logged).
	 */
	public static RevCommit getCommitByDate(Git git, Instant instant) {
		Repository repository = git.getRepository();
		long secs = instant.getEpochSecond();
		RevCommit res = null;
		try (RevWalk walk = new RevWalk(repository)) {
			ObjectId head = repository.resolve("HEAD");
			if (head == null) {
				log.warn("no HEAD found in " + repository);
				return null;
			}
			walk.markStart(walk.parseCommit(head));
			walk.sort(RevSort.COMMIT_TIME_DESC);
			for (RevCommit commit : walk) {
				if (commit.getCommitTime() <= secs) {
					res = commit;
					break;
				}
			}
		} catch (Exception e) {
			log.error(e, e);
		}
		return res;
	}

	/**
	 * Compares the current branch with origin/<branch>. Errors during detection are logged and
	 * give an empty set, but IOException from getBranch still propagates.
	 */
	public static Set<String> detectPotentialConflicts(Git git) throws IOException {
		Repository repository = git.getRepository();
		String branch = repository.getBranch();
		try {
			return detectPotentialConflicts(git, branch, "origin/" + branch);
		} catch (Exception e) {
			log.error(e, "Error while detecting conflicts");
			return Collections.emptySet();
		}
	}

	public static void addArchiveToZipper(Git git, Zipper zipper, String prefix, ObjectId commitTree) {
		FileConsumer cons = new ZipperConsumer(zipper, zipper);
		addArchiveToZipper(git, cons, prefix, commitTree);
	}

	/**
	 * A trailing slash is added so that entries go under a directory; "src" becomes "src/".
	 * ArchiveCommand's format registry is static, so the custom "zip" format is registered only
	 * for this call and is always unregistered in finally. GitAPIException is wrapped in
	 * RuntimeException.
	 */
	public static void addArchiveToZipper(Git git, FileConsumer cons, String prefix, ObjectId commitTree) {
		if (!prefix.endsWith("/")) {
			prefix = prefix + "/";
		}

		//concurrent execution will mess up the registered format
		synchronized (ArchiveCommand.class) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ArchiveCommand.registerFormat("zip", new AppendToZipFormat(cons));
				git.archive().setTree(commitTree).setPrefix(prefix).setFormat("zip").setOutputStream(baos).call();
			} catch (GitAPIException e) {
				throw new RuntimeException(e);
			} finally {
				ArchiveCommand.unregisterFormat("zip");
			}
		}
	}

	/**
	 * creates a bundlewriter to export the repository to a git bundle.
	 */
	public static BundleWriter getBundleWriter(Git git) throws IOException {
		// Includes every branch under refs/heads/ and HEAD; an unborn HEAD with no object is
		// skipped with a warning. The caller writes the bundle.
		Repository r = git.getRepository();
		BundleWriter bw = new BundleWriter(r);
		RefDatabase refDatabase = r.getRefDatabase();
		refDatabase.getRefs("refs/heads/").values().forEach(bw::include);
		Ref head = refDatabase.getRef("HEAD");
		if (head.getObjectId() == null) {
			log.warn("No HEAD found on " + r.getDirectory() + ". No commits yet?");
		} else {
			bw.include(head);
		}
		return bw;
	}

	/**
	 * Returns up to maxCount formatted commits reachable from commit; checked failures are wrapped
	 * in RuntimeException.
	 */
	public static List<String> getCommitHistory(Git git, AnyObjectId commit, int maxCount) {
		try {
			LogCommand logCommand = git.log().add(commit).setMaxCount(maxCount);
			return formatLog(logCommand);
		} catch (GitAPIException | MissingObjectException | IncorrectObjectTypeException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists commits reachable from until but not from since. A null since excludes nothing, and a
	 * null until adds no start, so LogCommand falls back to HEAD.
	 */
	public static List<String> getCommitHistoryRange(Git git, ObjectId since, ObjectId until) {
		try {
			LogCommand logCommand = git.log();
			if (since != null) {
				logCommand = logCommand.not(since);
			}
			if (until != null) {
				logCommand = logCommand.add(until);
			}
			return formatLog(logCommand);
		} catch (GitAPIException | MissingObjectException | IncorrectObjectTypeException e) {
			throw new RuntimeException(e);
		}
	}

	private static List<String> formatLog(LogCommand logCommand) throws GitAPIException {
		List<String> history = new ArrayList<>();
		for (RevCommit h : logCommand.call()) {
			// Each line is the commit time as an ISO-8601 UTC Instant, the author's name in
			// parentheses, and the short message.
			history.add(Instant.ofEpochSecond(h.getCommitTime()) + ": (" + h.getAuthorIdent().getName() + ") " + h.getShortMessage());
		}
		return history;
	}

	/**
	 * Returns the paths changed on both sides since their common base. It first finds a merge
	 * base, then collects the remote-side commits that come before that base. Walking the local
	 * side, the first commit that is also in that remote set replaces the base. Both sides are
	 * then diffed from that base, and the affected paths are intersected.
	 */
	static Set<String> detectPotentialConflicts(Git git, String localRev, String remoteRev) throws IOException {
		Repository repository = git.getRepository();
		try (RevWalk walk = new RevWalk(repository)) {
			RevCommit local = walk.lookupCommit(repository.resolve(localRev));
			RevCommit remote = walk.lookupCommit(repository.resolve(remoteRev));
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(local);
			walk.markStart(remote);
			RevCommit mergeBase = walk.next();

			// walks commits until the merge base is reached
			RevFilter stopAtMergeBase = new RevFilter() {
				@Override
				public boolean include(RevWalk walker, RevCommit cmit) throws StopWalkException {
					if (mergeBase.equals(cmit)) {
						throw StopWalkException.INSTANCE;
					}
					return true;
				}

				@Override
				public RevFilter clone() {
					return this;
				}
			};
			// reset clears the start marks so that the same parsed commits can be walked again
			// from a different start.
			walk.reset();
			walk.markStart(remote);
			walk.setRevFilter(stopAtMergeBase);
			Set<RevCommit> allRemote = new HashSet<>();
			for (RevCommit commit : walk) {
				allRemote.add(commit);
			}
			walk.reset();
			walk.markStart(local);
			walk.setRevFilter(stopAtMergeBase);
			RevCommit refinedMergeBase = mergeBase;
			for (RevCommit commit : walk) {
				if (allRemote.contains(commit)) {
					refinedMergeBase = commit;
					break;
				}
			}

			List<DiffEntry> localEntries = getDiffEntries(git, refinedMergeBase, local);
			List<DiffEntry> remoteEntries = getDiffEntries(git, refinedMergeBase, remote);
			Set<String> intersect = localEntries.stream().map(GitUtil::affectedEntry).collect(Collectors.toSet());
			intersect.retainAll(remoteEntries.stream().map(GitUtil::affectedEntry).collect(Collectors.toList()));
			return intersect;
		}
	}

	/**
	 * A deletion has /dev/null as its new path, so the old path is used; every other entry uses
	 * its new path.
	 */
	private static String affectedEntry(DiffEntry entry) {
		String newPath = entry.getNewPath();
		if ("/dev/null".equals(newPath)) {
			return entry.getOldPath();
		}
		return newPath;
	}

	/**
	 * Name-and-status only, so file contents are not compared. A GitAPIException is logged and
	 * gives an empty list.
	 */
	private static List<DiffEntry> getDiffEntries(Git git, RevCommit from, RevCommit to) throws IOException {
		try (ObjectReader reader = git.getRepository().newObjectReader()) {
			CanonicalTreeParser fromIt = new CanonicalTreeParser();
			fromIt.reset(reader, from.getTree());
			CanonicalTreeParser toIt = new CanonicalTreeParser();
			toIt.reset(reader, to.getTree());
			return git.diff().setOldTree(fromIt).setNewTree(toIt).setShowNameAndStatusOnly(true).call();
		} catch (GitAPIException e) {
			log.error(e, e);
			return Collections.emptyList();
		}
	}

	public static RevCommit getLastCommit(Git git, File file) throws GitAPIException {
		// The path is taken relative to the parent of the .git directory, so the work tree must be
		// that parent. When no commit touches the file, next() throws NoSuchElementException.
		Path path = git.getRepository().getDirectory().getParentFile().toPath().relativize(file.toPath());
		return git.log().addPath(path.toString().replace(File.separator, "/")).setMaxCount(1).call().iterator().next();
	}
}
