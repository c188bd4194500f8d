/*
 * Replicates git repositories to a peer server over the bus and handles the peer's incoming
 * sockets. When a watched repository's refs change, or when syncRepo runs, it opens a peer socket,
 * writes a one-byte repository type, and serves a JGit upload-pack so the peer can fetch. Incoming
 * sockets are dispatched on their first byte: jar sync, sending the runtime jar, or a git
 * receive-pack run by a new BackupSlave whose conflicts or termination go to the ConflictFeedback.
 * The pendingPush and duringReceivePack flags are shared by listeners, pushes and incoming
 * sockets, so ref changes do not start a push while one is running. Commands go out as one command
 * byte followed by an encoded string.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.ForwardSink;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.hint.manager.ScriptInstaller;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.IntMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.events.ListenerHandle;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.UploadPack;

public class BackupMaster implements Disposeable, ForwardSink, P2PSocketAcceptor {

	private final Log log;
	private final int id;
	private final IBusClient bus;
	private final IntMap<Git> repositories;
	private final ConflictFeedback failoverManager;

	private final List<Disposeable> disposeables = new ArrayList<>();
	private final SyncJars syncJars;
	private final AtomicBoolean duringReceivePack = new AtomicBoolean();
	private final boolean main;
	private final ScriptInstaller scriptInstaller;
	private boolean pendingPush;

	public BackupMaster(int id, FailoverManager failoverManager) {
		this(id, failoverManager.bus, failoverManager.repositories, failoverManager.srv.opt.getPsrvJarCache().toPath(),
				failoverManager.srv.getModuleCache().getModuleDir().toPath(), failoverManager.isMain,
				failoverManager.srv.getScriptInstaller(), failoverManager);
	}

	/**
	 * Registering as the bus socket acceptor here means incoming peer sockets can reach newSocket
	 * before initRepoListener has been called.
	 */
	public BackupMaster(int id, IBusClient bus, IntMap<Git> repositories, Path ivyPath, Path moduleCache, boolean main,
			ScriptInstaller scriptInstaller, ConflictFeedback failoverManager) {
		this.log = Logging.get(BackupMaster.class, main ? "MAIN" : "BACKUP");
		this.failoverManager = failoverManager;
		this.main = main;
		this.id = id;
		this.bus = bus;
		this.repositories = repositories;
		syncJars = new SyncJars(ivyPath, moduleCache);
		this.scriptInstaller = scriptInstaller;
		bus.setSocketAcceptor(this);
	}

	public void initRepoListener() {
		for (IntMap.Entry<Git> e : repositories.entries()) {

			// The key is narrowed to a char but is still compared numerically with the int
			// constant below, so GIT_REPO (2) matches.
			final char type = (char) e.getKey();
			final Repository db = e.getValue().getRepository();
			final ListenerHandle listenerHandle = db.getListenerList().addRefsChangedListener((ev) -> {

				// pendingPush stays true for the whole of pushToBackup, so ref changes seen during
				// a push are ignored rather than starting a second one.
				if (pendingPush) {
					return;
				}

				if (type == FOConst.GIT_REPO) {
					/* pushed without checking for a pending git-receive-pack */
					pushToBackup(type, db);
					return;
				}

				// For repositories other than GIT_REPO, the flag also acts as a lock.
				// compareAndSet fails while newSocket has set it for an incoming receive-pack, so
				// refs written by the peer are not pushed straight back.
				if (!duringReceivePack.compareAndSet(false, true)) {
					/*
					 * this happens while a git-receive-pack from the peer is in progress
					 */
					log.error("Abort refsChanged listener on pending git-receive-pack");
					return;
				}

				try {
					pushToBackup(type, db);
				} finally {
					// Clearing the flag in finally keeps one failed push from making every later
					// ref change abort.
					duringReceivePack.set(false);
				}

			});

			// Each listener removal is kept so dispose can detach all listeners added here.
			disposeables.add(listenerHandle::remove);
		}
	}

	public void syncRepo() {
		// Runs on the "backup" timer rather than on the caller's thread. GIT_REPO is pushed first,
		// then GIT_ENV, and a type with no repository in the map is skipped.
		Timer.getInstance("backup").invokeLater(() -> {
			pushToBackup(FOConst.GIT_REPO);
			pushToBackup(FOConst.GIT_ENV);
		});
	}

	public int getId() {
		return id;
	}

	private void pushToBackup(int type) {
		Git git = repositories.get(type);
		if (git != null) {
			pushToBackup(type, git.getRepository());
		}
	}

	/**
	 * Being synchronized, pushes from listeners and from syncRepo run one at a time on this
	 * instance. While the feedback reports unresolved conflicts, nothing is sent.
	 */
	private synchronized void pushToBackup(int type, final Repository db) {
		final String repoId = FOConst.toString(type);

		if (failoverManager.hasConflicts()) {
			log.info("[%s] Conflict needs to be resolved before synchronizing to backup", repoId);
			return;
		}

		try {
			// The flag is set before the socket is created, and the outer finally clears it even
			// if createSocket throws.
			pendingPush = true;
			log.info("[%s] Initiate fetch on slave, starting upload-pack, (this=%s)", repoId, this);
			final P2PSocket socket = bus.createSocket(id, null);
			final ByteArrayOutputStream syserr = new ByteArrayOutputStream();
			final UploadPack up;
			try {
				up = new UploadPack(db);
				// The first byte tells the receiver which repository follows: GIT_ENV sends 1,
				// GIT_REPO sends 2. write(int) keeps only the low 8 bits.
				socket.getOutputStream().write(type);
				// Serves the peer's fetch over the socket streams. Git's progress and error text
				// is collected in syserr and logged after the socket is closed.
				up.upload(socket.getInputStream(), socket.getOutputStream(), syserr);
			} catch (IOException e) {
				log.error(e);
			} finally {
				// Both streams are always closed. A close failure is only logged at debug level,
				// so it never masks the upload result.
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
				} catch (IOException | IllegalStateException e) {
					// The peer may have closed the stream first: the request is then already CLOSED.
					log.debug(e);
				}
			}

			log.info("[%s] git-upload-pack: %s", repoId, syserr.toString());
			log.info("[%s] Upload to backup done.", repoId);

		} finally {
			pendingPush = false;
		}
	}

	@Override
	public void exec(byte[] buf, int off, int len) throws Exception {
		bus.sendToPeer(id, buf, off, len, true);
	}

	/**
	 * Consumer cannot throw checked exceptions, so a JSON or send failure for a single token is
	 * rethrown unchecked. sendAuthTokens, by contrast, only logs the failure.
	 */
	public Consumer<AuthToken> getAuthTokenConsumer() {
		return authToken -> {
			try {
				String content = JsonUtils.MAPPER.writeValueAsString(authToken);
				sendCmd(CSConst.CMD_AUTH_TOKEN, content);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		};
	}

	public void sendAuthTokens(Collection<AuthToken> authTokens) {
		try {
			// The whole collection is serialised as one JSON array and sent as a single
			// CMD_AUTH_TOKEN command.
			String content = JsonUtils.MAPPER.writeValueAsString(authTokens);
			sendCmd(CSConst.CMD_AUTH_TOKEN, content);
		} catch (IOException e) {
			log.error("error while synchronizing auth tokens");
		}
	}

	/**
	 * The frame is the command id in byte 0, followed by the string written from byte 1, with len
	 * = 1 + bytes written. If the content overruns the buffer, the ArrayIndexOutOfBoundsException
	 * makes the loop retry with a doubled buffer (65536, then 131072, and so on). The loop exits
	 * only after a successful send; other exceptions propagate.
	 */
	private void sendCmd(int cmdId, String content) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Sending %s %s", CSConst.toString(cmdId), content);
		}
		byte[] buf = new byte[65536];
		while (true) {
			try {
				buf[0] = (byte) cmdId;
				int len = 1 + BAIO.writeString(content, buf, 1);
				bus.sendToPeer(id, buf, 0, len, true);
				break;
			} catch (ArrayIndexOutOfBoundsException e) {
				buf = new byte[buf.length * 2];
			}
		}
	}

	@Override
	public void dispose() throws Exception {
		Dispose.dispose(disposeables);
	}

	public void pushJars() {
		try {
			sendCmd(CSConst.CMD_PUSH_JARS, "");
		} catch (IOException e) {
			log.error("Error while sending PUSH_JARS command");
		}
	}

	public void rebootPeer() {
		try {
			sendCmd(CSConst.CMD_REBOOT_PEER, "");
		} catch (IOException e) {
			log.error("Error while sending PUSH_JARS command");
		}
	}

	/**
	 * The runtime jar is copied byte for byte and the stream is then closed, which ends the
	 * transfer for the peer.
	 */
	private void writePsrvContent(OutputStream outputStream) throws IOException {
		Path currentPsrvJar = scriptInstaller.getRuntimePsrvJar();
		log.info("Sending " + currentPsrvJar);
		long written = Files.copy(currentPsrvJar, outputStream);
		log.info("Sending %d bytes done.", written);
		outputStream.close();
	}

	@Override
	public void newSocket(P2PSlaveSocket s) throws Exception {

		// Each incoming socket gets its own thread, so this callback returns without waiting for
		// the transfer. Headers 3 and 4 select jar sync and the jar file; any other value is
		// treated as a repository id. For example, -1 at end of stream reaches receivePack, which
		// throws IllegalArgumentException, and the outer catch logs it.
		new Thread(() -> {
			try {
				int header = s.getInputStream().read();
				if (header == FOConst.JARS) {
					syncJars.getSocketAcceptor().newSocket(s);
				} else if (header == FOConst.PSRV_JAR) {
					writePsrvContent(s.getOutputStream());
				} else {
					try {
						// The flag is set unconditionally, not with compareAndSet, so refs-changed
						// listeners for non-GIT_REPO repositories abort while the peer is writing.
						duringReceivePack.set(true);
						BackupSlave backupSlave = new BackupSlave(repositories, main);
						backupSlave.receivePack(header, s);
					} catch (NeedTerminateException e) {
						// On the backup, an accepted fast-forward update raises this exception and
						// the feedback is asked to terminate. On the main, conflicting refs are
						// handed over instead.
						failoverManager.terminate();
					} catch (ConflictException e) {
						failoverManager.setConflicts(e.getRefs());
					} finally {
						duringReceivePack.set(false);
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}).start();
	}
}
