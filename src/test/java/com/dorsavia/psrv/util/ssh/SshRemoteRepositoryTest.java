package com.dorsavia.psrv.util.ssh;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.psrv.util.vcs.GitPullUtil;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.util.FS;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The repository remote over SSH (remoteRepository=ssh://..., sshPrivateKey): Debian's openssh-server, started by the test on a free
 * loopback port with its own host key and authorized key.
 */
public class SshRemoteRepositoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private java.lang.Process sshd;
	private PsrvBoot boot;
	/**
	 * JGit's user home from before the test replaced it, restored in stop; it stays null if the
	 * test fails before the swap.
	 */
	private File userHome;

	@After
	public void stop() throws Exception {
		if (boot != null) boot.dispose();
		if (userHome != null) FS.DETECTED.setUserHome(userHome);
		if (sshd != null) {
			sshd.destroy();
			sshd.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Runs a command to completion and merges stderr into stdout, so a nonzero exit reports the
	 * command's whole output as the assertion message.
	 */
	private static void run(String... cmd) throws Exception {
		java.lang.Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/**
	 * Writes the file into the work tree, stages everything and commits with an explicit author
	 * and committer, so no git user setting is read.
	 */
	private static void commit(Git g, String file, String text, String msg) throws Exception {
		Files.write(g.getRepository().getWorkTree().toPath().resolve(file), text.getBytes());
		g.add().addFilepattern(".").call();
		g.commit().setMessage(msg).setAuthor("t", "t@x").setCommitter("t", "t@x").call();
	}

	@Test
	public void repositoryClonesPushesAndPullsOverSsh() throws Exception {
		Path d = tmp.newFolder("ssh").toPath();
		// RSA keys: JSch's ECDSA signatures fail now and then
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", d.resolve("host_key").toString());
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", d.resolve("id_psrv").toString());
		Files.copy(d.resolve("id_psrv.pub"), d.resolve("authorized_keys"));
		int port = PsrvTest.getAvailablePorts(1)[0];
		// The config keeps sshd on loopback, with its pid file and key paths under the temporary
		// folder. StrictModes is off so the folder's permissions are not checked, and ssh-rsa is
		// enabled for both host keys and user keys.
		Files.write(d.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress 127.0.0.1", "HostKey " + d.resolve("host_key"),
				"PidFile " + d.resolve("sshd.pid"), "AuthorizedKeysFile " + d.resolve("authorized_keys"), "StrictModes no", "UsePAM no",
				"PasswordAuthentication no", "PermitRootLogin prohibit-password", "HostKeyAlgorithms +ssh-rsa", "PubkeyAcceptedAlgorithms +ssh-rsa", "").getBytes());
		Files.createDirectories(Paths.get("/run/sshd"));
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", d.resolve("sshd_config").toString())
				.redirectErrorStream(true).redirectOutput(d.resolve("sshd.log").toFile()).start();
		// Polls the port every 100 ms for up to 10 s. Each failed connect asserts that sshd is
		// still alive and that time remains, with the sshd log as the message, so a startup
		// failure reports its cause.
		for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue(new String(Files.readAllBytes(d.resolve("sshd.log"))), sshd.isAlive() && System.currentTimeMillis() < end);
			}
		}
		// known_hosts of a separate user home, as JGit reads it
		File home = d.resolve("home").toFile();
		// A public key file reads "type key comment", so parts 0 and 1 are the algorithm and the
		// base64 key that a known_hosts line needs.
		String[] hostKey = new String(Files.readAllBytes(d.resolve("host_key.pub"))).split(" ");
		Files.createDirectories(home.toPath().resolve(".ssh"));
		Files.write(home.toPath().resolve(".ssh/known_hosts"), ("[127.0.0.1]:" + port + " " + hostKey[0] + " " + hostKey[1] + "\n").getBytes());
		userHome = FS.DETECTED.userHome();
		FS.DETECTED.setUserHome(home);

		File bare = d.resolve("remote.git").toFile(), other = d.resolve("other").toFile();
		Git.init().setBare(true).setDirectory(bare).call().close();
		// Seeds the remote with one commit, so the server's first clone has a branch and the
		// README checked below.
		try (Git g = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(other).call()) {
			commit(g, "README", "shared\n", "initial");
			g.push().call();
		}

		File psrvHome = tmp.newFolder("home");
		// The SSH URL logs in as the system user running the test, with the client key whose
		// public half is the only authorized key.
		Config cfg = PsrvTest.createServerConfig(psrvHome, Settings.REMOTE_REPOSITORY,
				"ssh://" + System.getProperty("user.name") + "@127.0.0.1:" + port + bare.getAbsolutePath(), Settings.SSH_PRIVATE_KEY, d.resolve("id_psrv").toString());
		cfg.remove(Settings.DEFAULT_ENV_KEYS);
		boot = new PsrvBoot(PsrvTest.createOptions(new DefaultAppContext(), cfg));
		ProcessServer srv = boot.launch();
		FSRepository repo = boot.getRepository();
		assertTrue(new File(psrvHome, "repo/README").isFile());

		// Commits a JVM setting through the repository's own commit helper, then pushes; each push
		// result must report the master ref as OK.
		repo.gt().commit(() -> repo.getJvmSettingsManager().addSetting(Configs.create("name", "OverSsh", "args", "-Xss2m")), "Add OverSsh");
		for (PushResult r : repo.gt().push().call())
			assertEquals(RemoteRefUpdate.Status.OK, r.getRemoteUpdate("refs/heads/master").getStatus());
		try (Git g = Git.open(bare)) {
			String msg = g.log().setMaxCount(1).call().iterator().next().getFullMessage();
			assertTrue(msg, msg.contains("OverSsh"));
		}

		// The second clone first pulls the server's commit, so its own push builds on it.
		try (Git g = Git.open(other)) {
			g.pull().call();
			commit(g, "NOTES", "from elsewhere\n", "elsewhere");
			g.push().call();
		}
		assertTrue(GitPullUtil.pull(srv.notif, repo.gt()));
		assertTrue(new File(psrvHome, "repo/NOTES").isFile());
	}
}
