/*
 * Runs the server's command-line tools: repository analysis, process id migration, dependency
 * listing, documentation generation and release notes, most of them in child JVMs started by run
 * with the test class path. Inputs are files that write lays out in temporary folders.
 * packagingRemote uses JGit to build a bare repository holding a minimal packaging repository,
 * used both as a local file remote and, in the SSH test, behind a private sshd on a free loopback
 * port. Results are checked with read, which trims them, often after stripping all whitespace from
 * JSON.
 */
package com.dorsavia.psrv;

import com.dorsavia.psrv.analysis.RepoAnalyzerMain;
import com.dorsavia.psrv.migration.MigrateProcessId;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs a main in a child JVM, with the given class path, feeding it the input; returns its output.
	 */
	private static String run(String cp, String input, String... args) throws Exception {
		// The child runs on the test JVM's own java executable; args hold any JVM options, then
		// the main class name and its arguments.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into the output returned below.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The input is encoded with the platform default charset.
		p.getOutputStream().write(input.getBytes());
		// Closing stdin gives end of input after the given text, so a tool asking for more answers
		// stops instead of waiting.
		p.getOutputStream().close();
		// Output is read to the end before waiting, which drains the pipe so the child cannot
		// stall on a full buffer; the wait below then only covers its exit.
		byte[] out = p.getInputStream().readAllBytes();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The output is the assertion message, so a failing tool shows what it printed.
		assertEquals(new String(out), 0, p.exitValue());
		return new String(out);
	}

	@Test
	public void repoAnalyzerFindsUnreferencedJars() throws Exception {
		File home = tmp.newFolder("home");
		// A jar laid out under jars/org/module/version that no distribution refers to.
		Path jar = home.toPath().resolve("jars/org/x/1.0/x-1.0.jar");
		Files.createDirectories(jar.getParent());
		Files.write(jar, new byte[3]);
		// A distribution with no content, so nothing in the repository references the jar.
		write(home.toPath().resolve("repo/distribs/HMM/distrib-info.xml"), "<DistributionInfo id=\"HMM\" name=\"HMM\"/>");
		write(home.toPath().resolve("repo/distribs/HMM/1.0.0/distribution.xml"), "<Distribution version=\"1.0.0\"/>");
		// Two input lines are fed to the tool's prompts; the assertions expect one unreferenced
		// jar and its directory reported as what would be deleted.
		String out = run(System.getProperty("java.class.path"), "maybe\nyes\n", RepoAnalyzerMain.class.getName(), "-home", home.getPath());
		assertTrue(out, out.contains("Found 1 unreferenced jars") && out.contains("Would delete " + jar.getParent()));
		// The jar must still exist, so this run deletes nothing.
		assertTrue("dry run", Files.exists(jar));
	}

	private static void write(Path f, String s) throws IOException {
		Files.createDirectories(f.getParent());
		Files.write(f, s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path f) throws IOException {
		// Trimming drops leading and trailing whitespace such as a final newline.
		return new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void migrateProcessIdUpperCasesIds() throws Exception {
		Path env = tmp.newFolder("env").toPath();
		// abc and ABC collide once upper-cased: the expectations show the existing ABC kept, abc
		// moved to ABC-1, and x simply becoming X.
		write(env.resolve("processes/abc/process.xml"), "<process id=\"abc\"/>");
		write(env.resolve("processes/ABC/process.xml"), "<process id=\"ABC\"/>");
		write(env.resolve("processes/x/process.xml"), "<process id=\"x\"/>");
		// Instances name their process by containerId; the migration must rewrite these to the new
		// ids, abc to ABC-1 and x to X.
		write(env.resolve("instances/i1/instance.xml"), "<instance containerId=\"abc\"/>");
		write(env.resolve("instances/i2/instance.xml"), "<instance containerId=\"x\"/>");
		// Called in this JVM, with the environment directory as its only argument.
		MigrateProcessId.main(new String[]{env.toString()});
		assertEquals("<process id=\"ABC-1\"/>", read(env.resolve("processes/ABC-1/process.xml")));
		assertEquals("<process id=\"ABC\"/>", read(env.resolve("processes/ABC/process.xml")));
		assertEquals("<process id=\"X\"/>", read(env.resolve("processes/X/process.xml")));
		assertEquals("<instance containerId=\"ABC-1\"/>", read(env.resolve("instances/i1/instance.xml")));
		assertEquals("<instance containerId=\"X\"/>", read(env.resolve("instances/i2/instance.xml")));
	}

	/**
	 * A bare repository holding a packaging repository with an empty distribution HMM 1.0.0.
	 */
	private File packagingRemote() throws Exception {
		File work = tmp.newFolder("packaging");
		// The repo-info.xml at the root, with a version, marks the tree as a packaging repository.
		write(work.toPath().resolve("repo-info.xml"), "<repo version=\"4\"/>");
		write(work.toPath().resolve("distribs/HMM/distrib-info.xml"), "<DistributionInfo id=\"HMM\" name=\"HMM\"/>");
		write(work.toPath().resolve("distribs/HMM/1.0.0/distribution.xml"), "<Distribution version=\"1.0.0\" release=\"1.0\"/>");
		// Author and committer are set on the commit itself, so no Git identity from the machine
		// is needed.
		try (Git git = Git.init().setDirectory(work).call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("packaging").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
		}
		File bare = new File(tmp.getRoot(), "packaging.git");
		// A bare clone so the tools fetch from a repository without a working tree; the returned
		// Git is closed at once.
		Git.cloneRepository().setURI(work.toURI().toString()).setDirectory(bare).setBare(true).call().close();
		return bare;
	}

	@Test
	public void dependencyListAndDocsFromALocalBareRemote() throws Exception {
		File bare = packagingRemote();
		// A file: URI, so the tools fetch with no server at all.
		String remote = bare.toURI().toString();
		String cp = System.getProperty("java.class.path");

		File json = new File(tmp.getRoot(), "deps.json");
		// The main class is given by name on the child's java command line.
		run(cp, "", "com.dorsavia.psrv.util.DependencyListCmd", "-outputFile", json.getPath(), "-format", "REPO_JSON", "-remoteRepository", remote);
		// An empty distribution yields its build version and an empty versions map; whitespace is
		// stripped so the JSON layout does not matter.
		assertEquals("{\"build\":{\"version\":\"1.0.0\"},\"versions\":{}}", read(json.toPath()).replaceAll("\\s", ""));

		File docs = new File(tmp.getRoot(), "docs");
		run(cp, "", "com.dorsavia.psrv.util.GenMarkdownDocCmd", "-docDir", docs.getPath(), "-selectedDistributionVersion", "1.0.0", "-remoteRepository", remote);
		// One index.md must exist for each of the three sections.
		for (String index : new String[]{"packages", "processes", "plugins"})
			assertTrue(index, new File(docs, index + "/index.md").isFile());
	}

	@Test
	public void noteGeneratorPrintsTheChangesBetweenTwoVersions() throws Exception {
		// The repository sits in repo under a home folder, and that home is what -home receives
		// below.
		Path repo = tmp.newFolder("home").toPath().resolve("repo");
		write(repo.resolve("repo-info.xml"), "<repo version=\"4\"/>");
		write(repo.resolve("distribs/HMM/distrib-info.xml"), "<DistributionInfo id=\"HMM\" name=\"HMM\"/>");
		// package P 2.0 has an instance that P 1.0 lacks
		write(repo.resolve("packages/P/package.xml"), "<package id=\"P\" name=\"P\"/>");
		// Writes distributions 1.0.0 and 2.0.0, ruling package P at 1.0 and 2.0 respectively, plus
		// the two matching versioned packages.
		for (String v : new String[]{"1.0", "2.0"}) {
			write(repo.resolve("distribs/HMM/" + v + ".0/distribution.xml"), "<Distribution version=\"" + v + ".0\"><packageRule packageId=\"P\" version=\"" + v + "\"/></Distribution>");
			write(repo.resolve("packages/P/" + v + "/versionedpackage.xml"), "<VersionedPackage packageId=\"P\" version=\"" + v + "\"/>");
		}
		// Only P 2.0 holds instance b with module org.x:m:1.0, whose computed dependencies are
		// written for distribution 2.0.0.
		write(repo.resolve("packages/P/2.0/instances/b/instance.xml"), "<instance id=\"b\" name=\"b\"><module org=\"org.x\" name=\"m\" rev=\"1.0\"/></instance>");
		write(repo.resolve("distribs/HMM/2.0.0/deps/module/org.x/m/1.0/computedDeps.xml"), "<deps hash=\"h\"><dep org=\"org.x\" name=\"m\" rev=\"1.0\"/></deps>");
		write(repo.resolve("customers/C1/customer.xml"), "<Customer id=\"C1\" name=\"Client one\"/>");
		// One free port for the server settings passed to the generator.
		int[] ports = com.dorsavia.psrv.test.PsrvTest.getAvailablePorts(1);
		// The new version, the previous version and the customer id come first, matching the
		// version, previousVersion and customerId checked below.
		String out = run(System.getProperty("java.class.path"), "", "com.dorsavia.psrv.util.relnote.NoteGeneratorMain", "2.0.0", "1.0.0", "C1",
				"-home", repo.getParent().toString(), "-env", "TEST", "-setup", "CLIENT", "-httpPort", String.valueOf(ports[0]));
		// The change JSON is printed between two ==== lines: the slice starts 5 characters after
		// the first marker, past its newline, and ends at the newline before the last one.
		String changes = out.substring(out.indexOf("====\n") + 5, out.lastIndexOf("\n====")).replaceAll("\\s", "");
		// P exists in both versions, so no organisation changes and no new packages are expected.
		assertTrue(changes, changes.contains("\"version\":\"2.0.0\",\"previousVersion\":\"1.0.0\",\"customerId\":\"C1\",\"orgChanges\":[],\"newPackages\":[]"));
	}

	private static void exec(String... cmd) throws Exception {
		// inheritIO shows the command's output in the test log; a nonzero exit fails with the
		// command line as message.
		assertEquals(Arrays.toString(cmd), 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/**
	 * The remote repository over SSH with a private key: Debian's openssh-server on a loopback port.
	 */
	@Test
	public void remoteRepositoryOverSsh() throws Exception {
		File bare = packagingRemote();
		File ssh = tmp.newFolder("ssh"), userHome = tmp.newFolder("user");
		// Private key paths; ssh-keygen writes each public key next to it with a .pub suffix.
		String key = ssh + "/user", hostKey = ssh + "/host";
		// RSA keys: JSch's ECDSA signatures fail now and then
		exec("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", hostKey);
		exec("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", key);
		// One free port for sshd, bound to loopback only.
		int port = com.dorsavia.psrv.test.PsrvTest.getAvailablePorts(1)[0];
		// A minimal sshd configuration: public-key login only, with the generated user key as the
		// sole authorised key, no PAM and no strict mode checks on the temporary folder; the
		// ssh-rsa algorithms are enabled for the RSA keys.
		write(ssh.toPath().resolve("sshd_config"), "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + hostKey
				+ "\nAuthorizedKeysFile " + key + ".pub\nPidFile " + ssh + "/sshd.pid\nStrictModes no\nUsePAM no\nPasswordAuthentication no\nHostKeyAlgorithms +ssh-rsa\nPubkeyAcceptedAlgorithms +ssh-rsa\n");
		String hostPub = read(new File(hostKey + ".pub").toPath());
		// A known_hosts entry in the [host]:port form used for non-default ports; the key comment
		// after the last space is dropped.
		write(userHome.toPath().resolve(".ssh/known_hosts"), "[127.0.0.1]:" + port + " " + hostPub.substring(0, hostPub.lastIndexOf(' ')) + "\n");
		new File("/run/sshd").mkdirs();
		// -D keeps sshd in the foreground so destroy ends it, and -e sends its log to standard
		// error, captured in sshd.log.
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", ssh + "/sshd_config").redirectErrorStream(true)
				.redirectOutput(new File(ssh, "sshd.log")).start();
		try {
			// Waits up to about 5 s, 50 tries of 100 ms, for the port to listen; the test goes on
			// either way.
			for (int i = 0; i < 50 && !MainTest.listening(port); i++) Thread.sleep(100);
			File json = new File(tmp.getRoot(), "deps.json");
			// -Duser.home points the child at the prepared known_hosts; the URL's user is the
			// test's OS user and its path the bare repository's absolute path.
			run(System.getProperty("java.class.path"), "", "-Duser.home=" + userHome, "com.dorsavia.psrv.util.DependencyListCmd",
					"-outputFile", json.getPath(), "-format", "REPO_JSON", "-sshPrivateKey", key,
					"-remoteRepository", "ssh://" + System.getProperty("user.name") + "@127.0.0.1:" + port + bare.getPath());
			// The same JSON as from the file remote shows the fetch over SSH worked.
			assertEquals("{\"build\":{\"version\":\"1.0.0\"},\"versions\":{}}", read(json.toPath()).replaceAll("\\s", ""));
		} finally {
			// sshd is stopped whether or not the run passed, waiting up to 10 s for it to exit.
			sshd.destroy();
			sshd.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
