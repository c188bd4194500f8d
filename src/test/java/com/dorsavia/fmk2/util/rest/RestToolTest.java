/*
 * Runs a local HttpServer with handlers that echo the method, override header, cookie and body,
 * return a JSON list or null, or fail with a JSON error. The test checks RestTool's JSON mapping,
 * cookie handling, method override and HttpException details. The server is created before each
 * test and stopped after it.
 */
package com.dorsavia.fmk2.util.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestToolTest {
	private HttpServer srv;
	private RestTool rest;

	@Before
	public void start() throws Exception {
		// Port 0 makes the server bind a free port, which is read back to build the base URL.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/echo", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String method = x.getRequestMethod() + "/" + x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			// The request body is put into the JSON reply as is, or as null when empty. Every echo
			// reply sets the cookie sid=42.
			byte[] b = ("{\"method\":\"" + method + "\",\"cookie\":\"" + x.getRequestHeaders().getFirst("Cookie") + "\",\"body\":"
					+ (body.isEmpty() ? "null" : body) + "}").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		srv.createContext("/list", x -> reply(x, 200, "[1,2]"));
		srv.createContext("/null", x -> reply(x, 200, "null"));
		srv.createContext("/fail", x -> reply(x, 500, "{\"message\":\"bad thing\",\"stackTrace\":\"at X\"}"));
		srv.start();
		rest = new RestTool("http://127.0.0.1:" + srv.getAddress().getPort());
	}

	/**
	 * Sends a fixed status and body, and closes the exchange to end the response.
	 */
	private static void reply(com.sun.net.httpserver.HttpExchange x, int code, String s) throws java.io.IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@After
	public void stop() {
		srv.stop(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void jsonCallsCookiesAndErrors() throws Exception {
		Map<String, Object> r = rest.postMap("/echo", Collections.singletonMap("a", 1));
		assertEquals("POST/null", r.get("method"));
		// The first call has no cookie yet, so getFirst returns null and the reply holds the
		// string "null".
		assertEquals("null", r.get("cookie"));
		assertEquals(Collections.singletonMap("a", 1), r.get("body"));
		r = rest.getMap("/echo");
		assertEquals("GET/null", r.get("method"));
		// The second request carries the cookie from the first reply's Set-Cookie, without its
		// Path attribute.
		assertEquals("sid=42", r.get("cookie"));
		// A PATCH through doHTTP is expected to go out as POST with X-HTTP-Method-Override set to
		// PATCH.
		String patched = new String(rest.doHTTP("/echo", Collections.singletonMap("b", 2), "PATCH", null).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("{\"method\":\"POST/PATCH\",\"cookie\":\"sid=42\",\"body\":{\"b\":2}}", patched);
		List<Integer> l = rest.getList("/list");
		assertEquals(Arrays.asList(1, 2), l);
		assertNull(rest.get("/null"));
		try {
			rest.getString("/fail");
			fail();
		} catch (HttpException e) {
			assertEquals(500, e.getResponseCode());
			// The exception takes its message from the JSON "message" field, possibly with a "500:
			// " prefix, and its stack trace from "stackTrace".
			assertEquals("bad thing", e.getMessage().replaceFirst("^500: ", ""));
			assertEquals("at X", e.getServerStackTrace());
		}
		try {
			// An unregistered path gets HttpServer's 404, which must also be raised as
			// HttpException.
			rest.get("/nothing");
			fail();
		} catch (HttpException e) {
			assertEquals(404, e.getResponseCode());
		}
	}
}
