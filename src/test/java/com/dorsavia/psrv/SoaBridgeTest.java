/*
 * Checks a SOA client against a server started by WebServerRule. An admin session creates a host
 * and a process over HTTP; the client then connects on the server's agent port, authenticates as a
 * SOA user created through the API, and follows the process through the resource finder and the
 * config service. A subscription adds every event to a queue, and next drains it until an event
 * concerns the process id. The client is disposed after each test.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.util.Dispose;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A SOA client on the server's agent port sees the environment's processes in the resource finder, following their
 * enabled state, and gets a process' configuration from the server's config service.
 */
public class SoaBridgeTest {
	/**
	 * Timeout in milliseconds for each asynchronous SOA call.
	 */
	private static final long T = 20_000;
	@Rule
	public WebServerRule server = new WebServerRule();
	/**
	 * Created by the test and disposed in close after it.
	 */
	private SOAContext client;

	@After
	public void close() {
		Dispose.dispose(client);
	}

	/** The next event about the resource, skipping others. */
	private static ResourceEvent next(BlockingQueue<ResourceEvent> q, String id) throws InterruptedException {
		// Each poll waits up to 10 s and a null poll ends the loop, so null comes back after 10 s
		// without any event; events about other resources are consumed and dropped.
		for (ResourceEvent e; (e = q.poll(10, TimeUnit.SECONDS)) != null; )
			if (e.elements().stream().anyMatch(r -> id.equals(r.getResourceId()))) return e;
		return null;
	}

	@Test
	public void processesArePublishedAndConfigured() throws Exception {
		WebServerRule.Client admin = server.admin();
		// The process created next refers to this host by its id h1.
		admin.ok(admin.post("/api/env/host", "{\"id\":\"h1\",\"name\":\"loop\",\"route\":[{\"network\":\"lan\",\"address\":\"127.0.0.1\"}]}"));
		// The process id is generated by the server and read from the JSON answer.
		String id = (String) Json.MAP.readValue(admin.ok(admin.post("/api/env/process",
				"{\"name\":\"Pricer\",\"type\":\"JAVA_GENERIC\",\"hostId\":\"h1\",\"mainClass\":\"demo.Main\",\"port\":7001}")), Map.class).get("id");

		// Connects before the SOA user exists; authentication only happens once that user has been
		// created.
		client = new SOAContextBuilder().processId("CLIENT").connectToSOA("127.0.0.1", server.opt.getAgentPort()).get();
		admin.ok(admin.post("/api/soa/user", "{\"login\":\"bridge\",\"password\":\"Pw-12345678\"}"));
		client.authenticateWithPassword("bridge", "Pw-12345678".toCharArray()).get(T);
		ResourceFinder finder = ResourceFinder.get(client).get(T);
		ResourceInfo psrv = finder.locate("ProcessServer", "ProcessServer").get(T);
		// The server publishes itself as a resource whose metadata includes its repository URL.
		assertEquals(server.opt.getRepositoryUrl(), psrv.getMetaData("repositoryUrl"));

		BlockingQueue<ResourceEvent> events = new LinkedBlockingQueue<>();
		// Subscribing after the process was created, the first event naming it must list it with
		// its metadata, all as strings.
		finder.subscribe(events::add, "ProcessServer", "Process").get(T);
		ResourceEvent e = next(events, id);
		assertNotNull(e);
		// An event may carry several resources; the one with the process id is picked.
		ResourceInfo p = e.elements().stream().filter(r -> id.equals(r.getResourceId())).findAny().get();
		assertEquals("Pricer", p.getMetaData("name"));
		assertEquals("h1", p.getMetaData("hostId"));
		assertEquals("7001", p.getMetaData("port"));
		assertEquals("JAVA_GENERIC", p.getMetaData("processType"));

		// a disabled process is withdrawn, and published again once enabled
		admin.ok(admin.post("/api/env/process/" + id + "/disable", ""));
		// Disabling must produce a DELETE event for the process, and enabling an INSERT.
		assertEquals(ListEvent.Type.DELETE, next(events, id).getType());
		admin.ok(admin.post("/api/env/process/" + id + "/enable", ""));
		assertEquals(ListEvent.Type.INSERT, next(events, id).getType());

		ConfigService cs = client.queryService(ConfigService.class).get(T);
		ProcessConfig cfg = cs.getConfig(id).get(T);
		assertEquals("Pricer", cfg.getName());
		assertEquals(7001, cfg.getProcessInfo().getPort());
		// Disabled again so that the config request below must fail.
		admin.ok(admin.post("/api/env/process/" + id + "/disable", ""));
		try {
			cs.getConfig(id).get(T);
			throw new AssertionError("config of a disabled process");
		} catch (Exception x) {
			// The failure may arrive wrapped, so both the exception and its cause are searched for
			// the word disabled.
			assertTrue(String.valueOf(x), String.valueOf(x).contains("disabled") || String.valueOf(x.getCause()).contains("disabled"));
		}
	}
}
