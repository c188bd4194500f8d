// Stand-in for the flak web framework, written from its callers in this tree.
package flak.backend.jdk;

import flak.Form;
import flak.Query;
import flak.Request;
import flak.Response;
import flak.spi.SPRequest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** A request over an HttpExchange, and its response. */
class JdkRequest implements SPRequest, Response {
	final HttpExchange exchange;
	List<String> values;
	boolean compress;
	private int status = 200;
	private OutputStream out;
	private Query query;
	private Form form;

	JdkRequest(HttpExchange exchange) { this.exchange = exchange; }

	@Override public String getPath() { return exchange.getRequestURI().getPath(); }

	@Override public String getMethod() { return exchange.getRequestMethod(); }

	@Override public Query getQuery() {
		if (query == null) query = new FormImpl(exchange.getRequestURI().getRawQuery(), false);
		return query;
	}

	@Override public Form getForm() {
		if (form == null) try {
			form = new FormImpl(new String(getInputStream().readAllBytes(), StandardCharsets.UTF_8), false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return form;
	}

	@Override public String getHeader(String name) { return exchange.getRequestHeaders().getFirst(name); }

	@Override public String getCookie(String name) {
		List<String> hs = exchange.getRequestHeaders().get("Cookie");
		if (hs != null) for (String h : hs)
			for (String c : h.split(";")) {
				int i = c.indexOf('=');
				if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
			}
		return null;
	}

	@Override public InputStream getInputStream() { return exchange.getRequestBody(); }

	@Override public InetSocketAddress getRemoteAddress() { return exchange.getRemoteAddress(); }

	@Override public Response getResponse() { return this; }

	@Override public Request getRequest() { return this; }

	@Override public void addHeader(String name, String value) { exchange.getResponseHeaders().add(name, value); }

	@Override public void setStatus(int status) { this.status = status; }

	@Override public void redirect(String url) {
		status = 302;
		exchange.getResponseHeaders().set("Location", url);
	}

	@Override public void setCompressionAllowed(boolean b) { compress = b; }

	boolean isSent() { return out != null; }

	void setContentType(String type) {
		if (!exchange.getResponseHeaders().containsKey("Content-Type")) exchange.getResponseHeaders().set("Content-Type", type);
	}

	/** Sends s as a plain-text body. */
	void writeText(String s) throws IOException {
		setContentType("text/plain; charset=UTF-8");
		getOutputStream().write(s.getBytes(StandardCharsets.UTF_8));
	}

	@Override public OutputStream getOutputStream() {
		if (out == null) try {
			boolean none = getMethod().equals("HEAD") || status == 204 || status == 304;
			String enc = getHeader("Accept-Encoding");
			boolean gz = compress && !none && enc != null && enc.contains("gzip");
			if (gz) exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(status, none ? -1 : 0);
			out = none ? OutputStream.nullOutputStream() : gz ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	void finish() {
		try {
			// an error status that no handler wrote a body for gets one, so that clients read it as an error answer
			if (out == null && status >= 400) writeText("Error " + status + ": " + getPath());
			if (out == null) exchange.sendResponseHeaders(status, -1);
			else out.close();
		} catch (IOException | UncheckedIOException ignored) {
			// the client went away
		} finally {
			exchange.close();
		}
	}
}
