/*
 * Starts a main process server and a backup server in two JVMs, the backup pointed at the main's
 * agent port (HTTP port + 1). It waits up to a minute for the git HEADs of repo and
 * environments/TEST to match in both homes. Processes are stopped in @After, backup first.
 */
package com.dorsavia.psrv;

import com.dorsavia.psrv.test.PsrvTest;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class FailoverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process main, backup;

	/**
	 * Each process gets 30 s to exit after destroy before being killed forcibly.
	 */
	@After
	public void stop() throws Exception {
		for (Process p : new Process[]{backup, main}) {
			if (p != null) {
				p.destroy();
				if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
			}
		}
	}

	/**
	 * Null when the directory has no .git folder yet, so polling before the clone exists is
	 * harmless.
	 */
	private static ObjectId head(File dir) throws Exception {
		if (!new File(dir, ".git").isDirectory()) return null;
		try (Git git = Git.open(dir)) {
			return git.getRepository().resolve("HEAD");
		}
	}

	/**
	 * True only when the main has a HEAD and the backup has the same one.
	 */
	private static boolean synced(File home1, File home2, String dir) throws Exception {
		ObjectId h = head(new File(home1, dir));
		return h != null && h.equals(head(new File(home2, dir)));
	}

	@Test
	public void backupMirrorsRepositoryAndEnvironmentOverIbus() throws Exception {
		File home1 = tmp.newFolder("main"), home2 = tmp.newFolder("backup");
		int[] ports = PsrvTest.getAvailablePorts(2);
		main = MainTest.start(home1, "-env", "TEST", "-setup", "CLIENT", "-httpPort", String.valueOf(ports[0]));
		// wait false because a backup server does not print its URL until it takes over; the JVM
		// options keep it from rebooting or calling System.exit.
		backup = MainTest.start(false, Arrays.asList("-Dpsrv.noBackupReboot=true", "-Dpsrv.allowSystemExit=false"), home2,
				"-env", "TEST", "-httpPort", String.valueOf(ports[1]), "-mainHost", "127.0.0.1", "-mainPort", String.valueOf(ports[0] + 1));
		long end = System.currentTimeMillis() + 60_000;
		while (!synced(home1, home2, "repo") || !synced(home1, home2, "environments/TEST")) {
			if (System.currentTimeMillis() > end) {
				// Past the deadline these asserts fail and show both HEADs.
				assertEquals(head(new File(home1, "repo")), head(new File(home2, "repo")));
				assertEquals(head(new File(home1, "environments/TEST")), head(new File(home2, "environments/TEST")));
			}
			Thread.sleep(500);
		}
		// The environment repository must exist on the backup, not merely match a missing one.
		assertNotNull(head(new File(home2, "environments/TEST")));
	}
}
