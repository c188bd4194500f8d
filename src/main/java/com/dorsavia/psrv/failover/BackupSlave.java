package com.dorsavia.psrv.failover;

import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.vcs.IBusTransport;
import com.dorsavia.util.IntMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PostReceiveHook;
import org.eclipse.jgit.transport.PreReceiveHook;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.StringUtils;

public class BackupSlave implements P2PSocketAcceptor, PostReceiveHook, PreReceiveHook {

	private final Log log;

	private final IntMap<Git> repositories;

	private final boolean main;

	/**
	 * This is null when the two-argument constructor is used. It runs only after a fetch and reset
	 * finish without an exception.
	 */
	private final Runnable onReceiveDone;

	public BackupSlave(IntMap<Git> repositories, boolean main) {
		this(repositories, main, null);
	}

	/**
	 * @param repositories Mapping of type of the repository / git repositories
	 * @param main True when running on the main server
	 * @param onReceiveDone Triggered when receive done without raising any
	 * exception
	 */
	public BackupSlave(IntMap<Git> repositories, boolean main, Runnable onReceiveDone) {
		this.repositories = repositories;
		this.log = Logging.get(BackupSlave.class, main ? "MAIN" : "BACKUP");
		this.main = main;
		this.onReceiveDone = onReceiveDone;
	}

	@Override
	public void newSocket(P2PSlaveSocket s) throws Exception {
		new Thread(() -> {
			try {
				// The first byte is the repository id written by the pusher. An unknown id, or -1
				// at end of stream, makes receive throw IllegalArgumentException, which it logs
				// itself.
				int repoId = s.getInputStream().read();
				receive(repoId, s);
			} catch (Exception e) {
				log.error(e);
			}
		}).start();
	}

	/**
	 * receive and push are synchronized on this instance, so they never overlap. Every failure is
	 * logged and swallowed, which also means onReceiveDone is skipped.
	 */
	private synchronized void receive(int repoId, P2PSlaveSocket s) {
		String repoName = null;
		try {

			Git git = repositories.get(repoId);
			if (git == null) {
				throw new IllegalArgumentException("Invalid repoId: " + repoId);
			}

			repoName = FOConst.toString(repoId);
			log.info("[%s] #### STARTING RECV", repoName);

			Repository db = git.getRepository();
			IBusTransport transport = new IBusTransport(db, new URIish("i-bus://"), s);

			// The leading "+" forces updates, so local branches take the peer's heads even when
			// that is not a fast-forward.
			RefSpec refSpec = new RefSpec("+refs/heads/*:refs/heads/*");
			FetchResult fetch = transport.fetch(NullProgressMonitor.INSTANCE, Collections.singleton(refSpec));

			Collection<TrackingRefUpdate> trackingRefUpdates = fetch.getTrackingRefUpdates();
			for (TrackingRefUpdate tru : trackingRefUpdates) {
				ReceiveCommand receiveCommand = tru.asReceiveCommand();
				log.info("[%s] %s => %s", repoName, tru, receiveCommand.getResult());
			}
			String messages = fetch.getMessages();
			if (!StringUtils.isEmptyOrNull(messages)) {
				log.error("[%s] git messages: %s", repoName, messages);
			}

			// A hard reset brings the index and working tree in line with the branch that the
			// fetch just moved.
			git.reset().setMode(ResetCommand.ResetType.HARD).call();
			log.info("[%s] reset hard done.", repoName);

			if (onReceiveDone != null) {
				onReceiveDone.run();
			}

		} catch (Exception e) {
			if (repoName != null) {
				log.error(e, "Error on %s", repoName);
			} else {
				log.error(e);
			}
		}
	}

	/**
	 * Returns the push result, or null after any failure. On failure both streams are closed and
	 * errors from closing are ignored.
	 */
	public synchronized PushResult push(final int repoId, final P2PSocket s) {
		String repoName = null;
		try {

			Git git = repositories.get(repoId);
			if (git == null) {
				throw new IllegalArgumentException("Invalid repoId: " + repoId);
			}

			repoName = FOConst.toString(repoId);
			log.info("[%s] Initiate post connect git-push to master", repoName);

			// Writes the repository id byte first, because the peer's newSocket reads that byte
			// before running receive-pack.
			s.getOutputStream().write(repoId);
			Repository db = git.getRepository();

			IBusTransport transport = new IBusTransport(db, new URIish("i-bus://"), s);

			RefSpec refSpec = new RefSpec(String.format("+%s*:%s*", "refs/heads/", FOConst.R_INCOMING));

			Collection<RemoteRefUpdate> remoteRefs = transport
					.findRemoteRefUpdatesFor(Collections.singletonList(refSpec));

			PushResult result = transport.push(NullProgressMonitor.INSTANCE, remoteRefs);
			for (RemoteRefUpdate rru : result.getRemoteUpdates()) {
				log.info("[%s] %s => %s", repoName, rru.getMessage(), rru.getStatus());
			}
			String messages = result.getMessages();
			if (!StringUtils.isEmptyOrNull(messages)) {
				log.error("[%s] git messages: %s", repoName, messages);
			}
			log.info("[%s] git-push done.", repoName);

			return result;

		} catch (Exception e) {
			if (repoName != null) {
				log.error(e, "Error on %s", repoName);
			} else {
				log.error(e);
			}

			try {
				s.getOutputStream().close();
				s.getInputStream().close();
			} catch (IOException ie) {}
		}

		return null;
	}

	/**
	 * Receive on the main server pack in the incoming branch
	 *
	 */
	public void receivePack(final int repoId, final P2PSlaveSocket s) {
		Git git = repositories.get(repoId);
		final String repoName = FOConst.toString(repoId);
		final ByteArrayOutputStream syserr = new ByteArrayOutputStream();

		if (git == null) {
			throw new IllegalArgumentException("Invalid repoId: " + repoId);
		}

		// Recreating refs/incoming from refs/heads makes each incoming ref start at the current
		// head. A pushed ref is then judged as an update of that head: fast-forward,
		// non-fast-forward or backward.
		log.info("[%s] Before git-receive-pack, replicate refs/heads/* to refs/incoming/*", repoName);
		File refsDir = new File(git.getRepository().getDirectory(), "refs");
		File incoming = new File(refsDir, "incoming");
		File heads = new File(refsDir, "heads");

		try {
			Files.deleteRecursively(incoming);
			Files.copyTree(heads, incoming, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		log.info("[%s] Starting git-receive-pack", repoName);

		try {
			ReceivePack receivePack = new ReceivePack(git.getRepository());
			receivePack.setPreReceiveHook(this);
			receivePack.setPostReceiveHook(this);
			receivePack.receive(s.getInputStream(), s.getOutputStream(), syserr);
		} catch (IOException e) {
			log.error(e, "Error on %s", repoName);
		}
		log.info("[%s] done git-receive-pack: %s", Integer.valueOf(repoId), syserr.toString());
	}

	@Override
	public void onPreReceive(ReceivePack rp, Collection<ReceiveCommand> commands) {
		for (ReceiveCommand command : commands) {

			if (log.isDebugEnabled()) {
				log.debug("onPreReceive: " + command);
			}

			if (command.getType() == ReceiveCommand.Type.UPDATE_NONFASTFORWARD) {

				/*
				 * Reject updates that move the ref backwards; otherwise apply the update
				 * and flag it as a conflict.
				 */
				if (isBackward(rp, command)) {
					// If the new commit is already in the old one's history, the ref is left
					// unchanged and the update is rejected as "backwards".
					command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, "backwards");
				} else {
					// The ref is updated right away, then the result is overwritten with
					// REJECTED_OTHER_REASON "conflict". ReceivePack's own execution step therefore
					// skips it, and onPostReceive can find it by that message.
					command.execute(rp);
					command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, "conflict");
				}
			}
		}
	}

	@Override
	public void onPostReceive(ReceivePack rp, final Collection<ReceiveCommand> commands) {
		for (ReceiveCommand command : commands) {

			if (log.isDebugEnabled()) {
				log.debug(
						"onPostReceive: " + command.getResult() + " => " + command);
			}

			// Only plain fast-forward UPDATE commands are considered here; conflict-marked
			// commands keep their REJECTED result and are skipped.
			if (command.getType() != ReceiveCommand.Type.UPDATE) {
				continue;
			}

			/* the incoming branch has been set to the new remote state */
			if (command.getResult() == ReceiveCommand.Result.OK) {
				if (main) {
					log.error("!!! need reload");

				} else {
					// On the backup, the first accepted fast-forward update throws, and the
					// remaining commands are not looked at.
					log.error("!!! need terminate");
					throw new NeedTerminateException();
				}
			}
		}

		if (main) {
			/* analyze the failed command */
			List<String> refs = new ArrayList<>();
			// Scans all commands, not only the ones passed to the hook, for those marked
			// "conflict" in onPreReceive.
			for (ReceiveCommand command : rp.getAllCommands()) {

				if (command.getResult() == ReceiveCommand.Result.REJECTED_OTHER_REASON
						&& "conflict".equals(command.getMessage())) {

					RevWalk revWalk = rp.getRevWalk();
					RevCommit revCommit = revWalk.lookupCommit(command.getNewId());
					final int parentCount = revCommit.getParentCount();
					try {
						revWalk.parseBody(revCommit);
					} catch (IOException e) {
						log.warn("Error while parsing body for commit: " + revCommit.getId().getName());
					}

					log.info("ref: " + command.getRefName() + ":" + revCommit.getId().getName() + " has message: '"
							+ revCommit.getFullMessage() + "' parentCount=" + parentCount);

					// Only commits with parents count as conflicts; a root commit is ignored. For
					// example, with two refs marked conflict, one of them a root commit, the
					// exception carries one ref name.
					if (parentCount != 0) {
						log.error("!! CONFLICT : " + command.getRefName());
						refs.add(command.getRefName());
					} else {
						/*
						 * we don't count the initial commit "ignoring initially pushed commit when
						 * having conflict."
						 */
						log.info("Ignoring incoming with the initial commit: " + revCommit.getFullMessage());
					}
				}
			}

			// The exception is thrown only when at least one ref conflicts, so a receive with none
			// completes normally.
			if (!refs.isEmpty()) {
				throw new ConflictException(refs);
			}
		}
	}

	/**
	 * Returns true only when both ids parse to commits and the new commit is an ancestor of the
	 * old one. For example, with history C1-C2-C3, old C3 and new C2 gives true. A parse failure
	 * or an IOException during the walk returns false, so the update is treated as a conflict
	 * rather than as backward.
	 */
	private boolean isBackward(ReceivePack rp, ReceiveCommand command) {
		RevWalk rw = rp.getRevWalk();
		RevObject oldObj;
		try {
			oldObj = rw.parseAny(command.getOldId());
		} catch (IOException e) {
			return false;
		}
		RevObject newObj;
		try {
			newObj = rw.parseAny(command.getNewId());
		} catch (IOException e) {
			return false;
		}

		if (oldObj instanceof RevCommit && newObj instanceof RevCommit) {

			try {
				return rw.isMergedInto((RevCommit) newObj /* lower revcommit */, (RevCommit) oldObj /* higher revcommit */);
			} catch (IncorrectObjectTypeException | MissingObjectException e) {
				/* Should not occur */
				throw new RuntimeException(e);
			} catch (IOException e) {
				/* Ignore the possible conflict */
			}

		}
		return false;
	}
}
