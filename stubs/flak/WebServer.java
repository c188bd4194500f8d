// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

/** The JDK HTTP server, HTTPS when an SSL context is set. */
public class WebServer {
	int port;
	private SSLContext ssl;
	private Executor executor;
	private HttpServer server;

	public void setSSLContext(SSLContext ssl) { this.ssl = ssl; }

	public void setExecutor(Executor executor) { this.executor = executor; }

	/** The port listened on once started (port 0 picks a free one). */
	public synchronized int getPort() { return server == null ? port : server.getAddress().getPort(); }

	public String getHostName() { return InetAddress.getLoopbackAddress().getHostName(); }

	public synchronized void start(HttpHandler handler) throws IOException {
		HttpServer s = ssl == null ? HttpServer.create() : HttpsServer.create();
		if (ssl != null) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.bind(new InetSocketAddress(port), 50);
		s.createContext("/", handler);
		s.setExecutor(executor);
		s.start();
		server = s;
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}
}
