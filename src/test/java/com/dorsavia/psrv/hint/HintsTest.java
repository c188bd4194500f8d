package com.dorsavia.psrv.hint;

import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.http.WebServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Hints of a running server: environment hints follow the environment, and a service pack dropped into the service pack
 * directory is hinted until it is installed.
 */
public class HintsTest {
	/**
	 * Hints are switched on and the service pack directory is scanned every 200ms, so a dropped
	 * file is noticed well within the 10 second wait of await().
	 */
	@Rule
	public WebServerRule server = new WebServerRule(Settings.DISABLE_HINTS, false, Settings.SERVICE_PACK_SCAN_PERIOD, "200ms");

	private static Set<String> ids(HintListManager l) {
		// Reduces the hint list to its ids so tests can check membership by id alone.
		return l.getHints(false).stream().map(Hint::getId).collect(Collectors.toSet());
	}

	private static void await(String what, BooleanSupplier cond) throws InterruptedException {
		// Checks the condition first and then every 50ms; the assertion only runs while the
		// condition is false, so it fails with the given message once 10 seconds have passed.
		for (long end = System.currentTimeMillis() + 10_000; !cond.getAsBoolean(); Thread.sleep(50))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	@Test
	public void environmentHintsFollowTheHosts() throws Exception {
		server.srv.getHints().setDelay(50);
		HintListManager env = server.srv.getHints().getEnvHints();
		WebServerRule.Client admin = server.admin();
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\"}"));
		admin.ok(admin.post("/api/env/host/h1", "{\"id\":\"h1\",\"name\":\"loop\",\"route\":[{\"network\":\"lan\",\"address\":\"127.0.0.1\"}]}"));
		await("loop back hint", () -> ids(env).contains("agent-loop-back-h1"));
		// Moving the only route to a non-loopback address must drop the hint again.
		admin.ok(admin.post("/api/env/host/h1", "{\"id\":\"h1\",\"name\":\"loop\",\"route\":[{\"network\":\"lan\",\"address\":\"10.1.2.3\"}]}"));
		await("loop back hint removed", () -> !ids(env).contains("agent-loop-back-h1"));

		// the hints are kept under <home>/hints/env/<ENV>
		assertTrue(new File(server.home, "hints/env/TEST").isDirectory());
	}

	@Test
	public void droppedServicePackIsHintedUntilInstalled() throws Exception {
		HintListManager psrv = server.srv.getHints().getPsrvHints();
		// The .spk file is written straight into the directory the watcher scans.
		File spk = new File(server.srv.opt.getServicePackDir(), "sp1.spk");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(spk))) {
			z.putNextEntry(new ZipEntry("service-pack.xml"));
			z.write("<servicePack id=\"sp1\" customerId=\"c1\" version=\"1.0\"/>".getBytes());
			z.putNextEntry(new ZipEntry("jvmSettings/dropped.xml"));
			z.write("<setting name=\"Dropped\"><args>-Xss3m</args></setting>".getBytes());
		}
		// The hint id is SERVICE_PACK_NOT_INSTALLED- followed by the file name.
		await("service pack hint", () -> ids(psrv).contains("SERVICE_PACK_NOT_INSTALLED-sp1.spk"));

		WebServerRule.Client admin = server.admin();
		admin.ok(admin.post("/api/repository/installServicePack", "{\"fileName\":\"sp1.spk\"}"));
		// Installation is done once a sibling file named sp1.spk.done exists.
		await("installed", () -> new File(spk.getPath() + ".done").exists());
		assertTrue(server.srv.getServicePackWatcher().getUnprocessedFiles().isEmpty());
		assertTrue(ids(psrv).toString(), !ids(psrv).contains("SERVICE_PACK_NOT_INSTALLED-sp1.spk"));
		// The jvm setting shipped in the pack is now served by the repository.
		assertTrue(admin.ok(admin.get("/api/repository/jvmSetting")).contains("-Xss3m"));
	}
}
