/*
 * Checks the crash mail end to end. startSmtp runs a loopback SMTP server as a child process, and
 * a reader thread hands the first printed message to a future. A server is booted with SMTP
 * settings pointing at it, and a run record is persisted for process P1 run 3 so the mail can show
 * its command line. Once the port accepts connections, FailureNotification sends the mail for a
 * status of P1 run 3, and the test checks what the SMTP server printed.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * The crash mail goes to an SMTP server on loopback (Debian's python3-aiosmtpd, printing what it receives).
 */
public class FailureNotificationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private java.lang.Process smtp;
	private PsrvBoot boot;

	@After
	public void stop() throws Exception {
		// Either may be null if the test failed before creating it; the child process gets up to
		// ten seconds to exit.
		if (boot != null) boot.dispose();
		if (smtp != null) {
			smtp.destroy();
			smtp.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** Debian's aiosmtpd on a loopback port; the first message it prints completes received. */
	public static java.lang.Process startSmtp(int port, CompletableFuture<String> received) throws IOException {
		// -u keeps Python's output unbuffered so each received line reaches the reader at once;
		// stderr is merged into the same stream.
		java.lang.Process smtp = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + port)
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			StringBuilder mail = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(smtp.getInputStream()))) {
				// Lines are collected until one contains END MESSAGE or the stream ends; an
				// exception on a stopped server falls through and the future still completes with
				// what was read.
				for (String l; (l = in.readLine()) != null && !l.contains("END MESSAGE"); ) mail.append(l).append('\n');
			} catch (Exception e) {
				// the server was stopped
			}
			received.complete(mail.toString());
		});
		// Daemon, so a reader still blocked on the stream does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		return smtp;
	}

	@Test
	public void crashMailIsSentWithTheServerSettings() throws Exception {
		int smtpPort = PsrvTest.getAvailablePorts(1)[0];
		CompletableFuture<String> received = new CompletableFuture<>();
		smtp = startSmtp(smtpPort, received);
		File home = tmp.newFolder("home");
		Config cfg = PsrvTest.createServerConfig(home,
				Settings.SMTP_HOST, "127.0.0.1", Settings.SMTP_PORT, smtpPort, Settings.USE_TLSPROTOCOL, false,
				Settings.MAIL_RECIPIENTS, "ops@example.com", Settings.REPLY_TO, "psrv@example.com");
		cfg.remove(Settings.DEFAULT_ENV_KEYS); // the new environment makes its own keys
		boot = new PsrvBoot(PsrvTest.createOptions(new DefaultAppContext(), cfg));
		ProcessServer srv = boot.getServer();

		RunInfo run = new RunInfo();
		run.id = 3;
		run.processId = "P1";
		run.rootDir = run.absolute(tmp.newFolder("run"));
		run.runDir = run.rootDir;
		run.start = new Date(System.currentTimeMillis() - 60_000);
		run.stop = new Date();
		run.cmdline = Arrays.asList("java", "-jar", "calc.jar");
		srv.getAgentManager().getPersist().persistRunInfo(run);
		// Only getName answers, with calc; every other call on the proxy returns null.
		Process process = (Process) Proxy.newProxyInstance(Process.class.getClassLoader(), new Class<?>[]{Process.class},
				(p, m, a) -> "getName".equals(m.getName()) ? "calc" : null);

		// aiosmtpd may take longer to listen than the server to boot
		for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(50)) {
			// Each failed connect checks that the SMTP process is alive and the 20 second deadline
			// not passed, then the loop sleeps 50 ms and tries again.
			try (Socket s = new Socket("127.0.0.1", smtpPort)) {
				break;
			} catch (IOException e) {
				assertTrue("aiosmtpd not listening", smtp.isAlive() && System.currentTimeMillis() < end);
			}
		}
		new FailureNotification(srv, srv.getAgentManager()).sendCrashMail(new ProcessStatus("P1", "h1", EProcessStatus.error, 3, -1), process);

		String m = received.get(20, TimeUnit.SECONDS);
		assertTrue(m, m.contains("Subject: calc crashed") && m.contains("To: ops@example.com") && m.contains("Reply-To: psrv@example.com"));
		assertTrue(m, m.contains("The process calc stopped unexpectedly") && m.contains("java\n-jar\ncalc.jar"));
		assertTrue(m, m.contains("No log available because agent is currently offline."));
	}
}
