/*
 * Collects placeholder values in an insertion-ordered map, then substitutes them into a loaded
 * template. The autoReplace methods fill the connection values and guessNetwork fills NETWORK;
 * loadScript, called after them, applies whatever the map holds, and a placeholder that was never
 * set stays in the text. Instances hold state and chain through the returned this.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;

import flak.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Loads a script template of /psrv/scripts and fills in the %NAME% placeholders: HOST, PORT,
 * PROTOCOL, PSRV_URL, USE_HTTPS, ENV and NETWORK.
 */
public class ScriptLoader {
	private final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * Host and port as the client reached the server (its Host header).
	 */
	public ScriptLoader autoReplace(CSOptions opt, Request r) {
		// The header is looked up as Host, then as host; without either, localhost with the
		// configured HTTP port is used.
		String host = r.getHeader("Host");
		if (host == null) {
			host = r.getHeader("host");
		}
		return autoReplace(opt, host == null ? "localhost:" + opt.getHttpPort() : host);
	}

	public ScriptLoader autoReplace(CSOptions opt, String hostPort) {
		int i = hostPort.lastIndexOf(':');
		// A colon counts as a port separator only when no ']' follows it and it is not the first
		// character. So "[::1]:8080" gives HOST "[::1]" and PORT "8080", while a bare "[::1]"
		// keeps the whole text as HOST and takes the configured port.
		boolean hasPort = i > 0 && hostPort.indexOf(']', i) < 0;
		values.put("HOST", hasPort ? hostPort.substring(0, i) : hostPort);
		values.put("PORT", hasPort ? hostPort.substring(i + 1) : String.valueOf(opt.getHttpPort()));
		values.put("PROTOCOL", opt.getHttpProtocol());
		// Built from the HOST and PORT stored just above, so those two puts must come first.
		values.put("PSRV_URL", opt.getHttpProtocol() + "://" + values.get("HOST") + ":" + values.get("PORT"));
		values.put("USE_HTTPS", String.valueOf(opt.useHttps()));
		values.put("ENV", String.valueOf(opt.getEnvironment()));
		return this;
	}

	/**
	 * The network of the first host route whose address is the client's, else "default".
	 */
	public ScriptLoader guessNetwork(Request r, Environment env) {
		String ip = r.getRemoteAddress().getAddress().getHostAddress();
		String network = "default";
		if (env != null) {
			// The labelled break leaves both loops at the first matching route, so the earliest
			// host and route in iteration order wins.
			outer:
			for (Host h : env.getHosts()) {
				for (Map.Entry<String, String> route : h.getRoutes().entrySet()) {
					if (isAddress(route.getValue(), ip)) {
						network = route.getKey();
						break outer;
					}
				}
			}
		}
		values.put("NETWORK", network);
		return this;
	}

	private static boolean isAddress(String address, String ip) {
		try {
			// Each route address is resolved, possibly through DNS, and compared as text with the
			// client's address; an address that cannot be resolved counts as no match.
			return address != null && InetAddress.getByName(address).getHostAddress().equals(ip);
		} catch (IOException e) {
			return false;
		}
	}

	public String loadScript(String res) throws IOException {
		return loadScript(res, Function.identity());
	}

	public String loadScript(String res, Function<String, String> f) throws IOException {
		// f runs on the raw template before any substitution, so it still sees the %NAME%
		// placeholders; replacements then follow the map's insertion order.
		String s = f.apply(new String(Files.load(res), "UTF-8"));
		for (Map.Entry<String, String> e : values.entrySet()) {
			s = s.replace("%" + e.getKey() + "%", e.getValue());
		}
		return s;
	}
}
