// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

import flak.backend.jdk.JdkApp;

public class AppFactory {
	private final WebServer server = new WebServer();

	public WebServer getServer() { return server; }

	public App createApp() { return new JdkApp(server); }

	public void setPort(int port) { server.port = port; }
}
