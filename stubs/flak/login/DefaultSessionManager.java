// Stand-in for the flak web framework, written from its callers in this tree.
package flak.login;

import flak.App;
import flak.HttpException;
import flak.Request;
import flak.Response;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Sessions in memory, keyed by the token that the session cookie carries. */
public class DefaultSessionManager implements SessionManager {
	protected String sessionCookieName = "sessionToken";
	protected final Map<String, FlakSession> sessions = new ConcurrentHashMap<>();
	private String loginPage;
	private boolean requireLoggedInByDefault;

	public void setLoginPage(String loginPage) { this.loginPage = loginPage; }

	public void setRequireLoggedInByDefault(boolean b) { requireLoggedInByDefault = b; }

	@Override public boolean isRequireLoggedInByDefault() { return requireLoggedInByDefault; }

	@Override public boolean checkLoggedIn(Request r) {
		if (isLoggedIn(r)) return true;
		if (loginPage == null) throw new HttpException(401, "Not logged in");
		r.getResponse().redirect(loginPage);
		return false;
	}

	public boolean isLoggedIn(Request r) { return getCurrentSession(r) != null; }

	@Override public FlakSession getCurrentSession(Request r) {
		String token = r.getCookie(sessionCookieName);
		return token == null ? null : getSessionForToken(token);
	}

	public FlakSession getSessionForToken(String token) { return sessions.get(token); }

	public FlakSession addSession(FlakUser user, String token) {
		FlakSession s = new DefaultFlakSession(user, token);
		sessions.put(token, s);
		return s;
	}

	public void closeSession(FlakSession session) { sessions.remove(session.getAuthToken()); }

	public FlakSession openSession(App app, FlakUser user, Response r) {
		String token = UUID.randomUUID().toString();
		FlakSession s = addSession(user, token);
		r.addHeader("Set-Cookie", sessionCookieName + "=" + generateCookie(token, "/"));
		return s;
	}

	protected String generateCookie(String token, String path) { return token + "; path=" + path; }
}
