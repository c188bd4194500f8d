// Stand-in for the flak web framework, written from its callers in this tree.
package flak.login;

/** Plugin holding the session manager that the app asks for login and permission checks. */
public class FlakLogin {
	private volatile SessionManager sm;

	public void setSessionManager(SessionManager sm) { this.sm = sm; }

	public SessionManager getSessionManager() { return sm; }
}
