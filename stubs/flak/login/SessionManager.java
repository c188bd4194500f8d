// Stand-in for the flak web framework, written from its callers in this tree.
package flak.login;

import flak.Request;

public interface SessionManager {
	FlakSession getCurrentSession(Request r);

	/** True when the request may go on; else throws or answers it (e.g. a redirect). */
	boolean checkLoggedIn(Request r);

	boolean isRequireLoggedInByDefault();
}
