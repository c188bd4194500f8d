package com.dorsavia.soa;

public interface SessionContext {

	/**
	 * Unique identifier of the session, i.e. a call to
	 * {@link ServiceClient#queryService(String, String)} with the same
	 * method arguments will return proxies with the same this identifier.
	 */
	int getId();

	/**
	 * Unique identifier of the session inside service to which user been connected.
	 * May only be non-zerro if {@link #getProcessId() process Id} of the session
	 * is the same as the process of the service itself.
	 * <p>
	 * If session is proxy to a remote service then this value must be zerro because
	 * real session resides inside another process and thus has different id which
	 * remains hidden to consumer of proxy
	 */
	int getLocalServiceId();

	/**
	 * Unique identifier of process
	 * @see com.dorsavia.util.appctx.AppContext.getProcessId()
	 */
	String getProcessId();

	/**
	 * Used for authentication
	 *
	 * @return an <code>User</code> object corresponding to this <code>Session</code>
	 */
	User getUser();

	/**
	 * Just handly method to get current user's login; <code>null</code> if there is no user.
	 */
	default String getLogin() {
		// Returns null when there is no user, and also when the user's own login is null, as for
		// anonymous users. So null does not prove there is no user.
		return getUser() != null ? getUser().getLogin() : null;
	}
}
