// Stand-in for the flak web framework, written from its callers in this tree.
package flak.backend.jdk;

import flak.Form;
import flak.HttpException;
import flak.Query;
import flak.Request;
import flak.Response;
import flak.WebServer;
import flak.annotations.Compress;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.jackson.JacksonPlugin;
import flak.login.FlakLogin;
import flak.login.FlakSession;
import flak.login.LoginNotRequired;
import flak.login.SessionManager;
import flak.login.WithAnyPermission;
import flak.login.WithPermission;
import flak.spi.AbstractApp;
import flak.spi.AfterHook;
import flak.spi.ArgExtractor;
import flak.spi.BeforeHook;
import flak.spi.SPRequest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app on the JDK HTTP server: routes, argument injection, login checks, results and errors. */
public class JdkApp extends AbstractApp {
	private final WebServer server;
	private final List<Context> contexts = new CopyOnWriteArrayList<>();
	private final List<ErrorHandler> errorHandlers = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Object> plugins = new ConcurrentHashMap<>();
	private final ThreadLocal<JdkRequest> current = new ThreadLocal<>();
	private volatile UnknownPageHandler unknownPageHandler;

	public JdkApp(WebServer server) { this.server = server; }

	public Iterable<Context> getHandlers() { return contexts; }

	@Override public void addErrorHandler(ErrorHandler h) { errorHandlers.add(h); }

	@Override public void setUnknownPageHandler(UnknownPageHandler h) { unknownPageHandler = h; }

	@Override public <T> T getPlugin(Class<T> type) {
		return type.cast(plugins.computeIfAbsent(type, t -> {
			try {
				return t.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create plugin " + t, e);
			}
		}));
	}

	@Override public void addPlugin(Object plugin) { plugins.put(plugin.getClass(), plugin); }

	@Override public WebServer getServer() { return server; }

	@Override public void scan(Object handler) { scan("", handler); }

	/** Adds the @Route methods of the handler under the root URI. */
	public void scan(String rootURI, Object handler) {
		Context c = new Context(rootURI);
		for (Method m : handler.getClass().getMethods()) {
			Route r = m.getAnnotation(Route.class);
			if (r != null) c.handlers().add(new MethodHandler(rootURI, r.value(), handler, m));
		}
		contexts.add(c);
	}

	@Override public void start() throws IOException { server.start(this::handle); }

	@Override public void stop() { server.stop(); }

	@Override public Request getRequest() { return current.get(); }

	@Override public Response getResponse() { return current.get(); }

	private void handle(HttpExchange exchange) {
		JdkRequest r = new JdkRequest(exchange);
		current.set(r);
		try {
			for (Object p : plugins.values())
				if (p instanceof BeforeHook) ((BeforeHook) p).before(r);
			MethodHandler h = find(r);
			if (h != null) invoke(h, r);
			else if (unknownPageHandler != null) unknownPageHandler.handle(r);
			else r.setStatus(404);
		} catch (Throwable t) {
			onError(r, t instanceof InvocationTargetException ? t.getCause() : t);
		} finally {
			try {
				for (Object p : plugins.values())
					if (p instanceof AfterHook) ((AfterHook) p).after(r);
			} finally {
				current.remove();
				r.finish();
			}
		}
	}

	private void onError(JdkRequest r, Throwable t) {
		try {
			if (t instanceof HttpException || errorHandlers.isEmpty()) {
				r.setStatus(t instanceof HttpException ? ((HttpException) t).getStatus() : 500);
				if (!r.isSent()) r.writeText(String.valueOf(t.getMessage()));
			} else for (ErrorHandler h : errorHandlers) h.onError(500, r, t);
		} catch (Exception e) {
			e.addSuppressed(t);
			e.printStackTrace();
		}
	}

	private MethodHandler find(JdkRequest r) {
		String[] path = MethodHandler.split(r.exchange.getRequestURI().getRawPath());
		MethodHandler best = null;
		for (Context c : contexts)
			for (MethodHandler h : c.handlers()) {
				if (!h.getHttpMethod().equals(r.getMethod())) continue;
				List<String> v = h.match(path);
				if (v != null && (best == null || h.compare(best) > 0)) {
					best = h;
					r.values = v;
				}
			}
		return best;
	}

	private void invoke(MethodHandler h, JdkRequest r) throws Exception {
		Method m = h.method;
		FlakLogin login = (FlakLogin) plugins.get(FlakLogin.class);
		SessionManager sm = login == null ? null : login.getSessionManager();
		if (sm != null && sm.isRequireLoggedInByDefault() && !m.isAnnotationPresent(LoginNotRequired.class) && !sm.checkLoggedIn(r))
			return;
		WithPermission wp = m.getAnnotation(WithPermission.class);
		WithAnyPermission wa = m.getAnnotation(WithAnyPermission.class);
		if (wp != null || wa != null) {
			FlakSession s = sm == null ? null : sm.getCurrentSession(r);
			if (s == null || wp != null && !s.getUser().hasPermission(wp.value())
				|| wa != null && Arrays.stream(wa.value()).noneMatch(s.getUser()::hasPermission))
				throw new HttpException(403, "Forbidden");
		}
		r.compress = m.isAnnotationPresent(Compress.class) || h.target.getClass().isAnnotationPresent(Compress.class);
		ObjectMapper mapper = getPlugin(JacksonPlugin.class).getMapper("default");
		Class<?>[] types = m.getParameterTypes();
		Type[] generic = m.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		int v = 0;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			ArgExtractor<?> x = extractors.get(t);
			if (x != null) args[i] = x.extract(r);
			else if (t == String.class) args[i] = r.values.get(v++);
			else if (t == int.class || t == Integer.class) args[i] = Integer.valueOf(r.values.get(v++));
			else if (t == Request.class || t == Response.class || t == SPRequest.class) args[i] = r;
			else if (t == Query.class) args[i] = r.getQuery();
			else if (t == Form.class) args[i] = r.getForm();
			else if (t == SessionManager.class) args[i] = sm;
			else args[i] = readBody(r, mapper, generic[i]);
		}
		Object res = m.invoke(h.target, args);
		if (res instanceof Response || res == null && (m.getReturnType() == void.class || !m.isAnnotationPresent(JSON.class))) return;
		if (m.isAnnotationPresent(JSON.class)) {
			r.setContentType("application/json");
			mapper.writeValue(r.getOutputStream(), res);
		} else if (res instanceof String) r.writeText((String) res);
		else if (res instanceof byte[]) r.getOutputStream().write((byte[]) res);
		else if (res instanceof InputStream) try (InputStream in = (InputStream) res) {
			in.transferTo(r.getOutputStream());
		}
		else throw new IllegalStateException("Cannot write a " + res.getClass().getName() + " without @JSON");
	}

	/** The JSON body as the given type; null when the body is empty. */
	private static Object readBody(JdkRequest r, ObjectMapper mapper, Type type) throws IOException {
		PushbackInputStream in = new PushbackInputStream(r.getInputStream());
		int c = in.read();
		if (c < 0) return null;
		in.unread(c);
		return mapper.readValue(in, mapper.getTypeFactory().constructType(type));
	}
}
