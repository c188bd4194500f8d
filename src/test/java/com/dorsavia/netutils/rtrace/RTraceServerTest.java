package com.dorsavia.netutils.rtrace;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class RTraceServerTest {

	static Properties node(int port, String id, int rank, boolean last) {
		Properties p = new Properties();
		p.put("host", "127.0.0.1");
		p.put("port", String.valueOf(port));
		p.put("processId", id);
		p.put("chainId", "orders");
		p.put("rankInChain", String.valueOf(rank));
		p.put("isLastInChain", String.valueOf(last));
		return p;
	}

	@Test
	public void printsChainLatency() throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		Process srv = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dport=" + port, RTraceServer.class.getName())).redirectErrorStream(true).start();
		LinkedBlockingQueue<Long> latencies = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(srv.getInputStream()))) {
				for (String l; (l = in.readLine()) != null;)
					if (l.matches("-?\\d+")) latencies.add(Long.parseLong(l));
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			RTraceClient first = new RTraceClient(node(port, "gateway", 0, false)), last = new RTraceClient(node(port, "matcher", 1, true));
			Long latency = null;
			// the server may not listen yet: send events until one chain is reported
			for (int event = 1; event < 100 && latency == null; event++) {
				first.sendTimestamp(event);
				Thread.sleep(30);
				last.sendTimestamp(event);
				latency = latencies.poll(300, TimeUnit.MILLISECONDS);
				// a chain whose first node was sent before the server listened has no span
				if (latency != null && latency == 0) latency = null;
			}
			assertNotNull(latency);
			// the span is measured at the server, so a late dispatch of the first node shortens it below the 30 ms sent
			assertTrue(String.valueOf(latency), latency > 0 && latency < TimeUnit.SECONDS.toNanos(5));
		} finally {
			srv.destroyForcibly().waitFor();
		}
	}
}
