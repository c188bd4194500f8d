// Stand-in for the flak web framework, written from its callers in this tree.
package flak.login;

public class DefaultFlakSession implements FlakSession {
	private final FlakUser user;
	private final String token;

	public DefaultFlakSession(FlakUser user, String token) {
		this.user = user;
		this.token = token;
	}

	@Override public FlakUser getUser() { return user; }

	@Override public String getAuthToken() { return token; }
}
