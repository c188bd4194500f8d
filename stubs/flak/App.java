// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

import java.io.IOException;

public interface App {
	interface ErrorHandler { void onError(int status, Request r, Throwable t); }

	interface UnknownPageHandler { void handle(Request r) throws Exception; }

	void addErrorHandler(ErrorHandler h);

	/** Called when no route matches the path and method. */
	void setUnknownPageHandler(UnknownPageHandler h);

	/** The plugin of this class, created on first request. */
	<T> T getPlugin(Class<T> type);

	/** Adds a plugin; BeforeHook and AfterHook ones run around each request. */
	void addPlugin(Object plugin);

	WebServer getServer();

	/** Adds the @Route methods of the handler. */
	void scan(Object handler);

	void start() throws IOException;

	void stop();

	/** The request of the current thread, null outside one. */
	Request getRequest();

	Response getResponse();
}
