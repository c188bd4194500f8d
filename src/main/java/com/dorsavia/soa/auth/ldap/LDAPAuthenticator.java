/*
 * Authenticates users against an LDAP directory and reads their groups over JNDI. Each operation
 * opens a fresh context through getLDAPContext with the configured bind identity, searches under
 * dnBase or the group unit, and closes the enumeration and the context in finally.
 * checkCredentials first resolves the login to a DN with getFullDN, then tries a simple bind as
 * that DN with the given password. getGroups translates the group DNs it finds through the
 * configured name mapping. The constructor probes the server once, so a wrong configuration
 * surfaces when the object is created.
 */
package com.dorsavia.soa.auth.ldap;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LDAPAuthenticator {
	private static final Log log = Logging.get(LDAPAuthenticator.class);

	/**
	 * JNDI environment keys of the built-in LDAP provider; the provider reads both timeout values
	 * as milliseconds.
	 */
	public static final String JNDI_LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
	public static final String JNDI_LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	public static final String JNDI_LDAP_LDAPCTXFACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private final String serverUrl;
	private final String dnBase;
	private final String searchAttribute;
	private final String groupOrganisationalUnit;
	/**
	 * Maps exact group DN strings, as getNameInNamespace returns them, to local group names.
	 */
	private final Map<String, String> ldapGroupNameMapping;
	private final String bindDN;
	private final String bindPassword;
	private final String bindSecurityAuthentication;
	/**
	 * True for ldaps URLs or EXTERNAL binding; when set, every connection uses the SSL socket
	 * factory.
	 */
	private final boolean useSSL;
	private final String readTimeout;
	private final String connectTimeout;
	private final String ldapGroupMemberFieldName;

	/**
	 * Builds the DN-to-name map from the sync group mapping nodes; a DN that appears twice makes
	 * toMap throw IllegalStateException.
	 */
	private static Map<String, String> getLdapGroupNamesMapping(Config config) {
		return config.getNodes(S.ldapSyncGroupMapping._SCHEMA)
				.stream()
				.collect(Collectors.toMap(
						S.ldapSyncGroupMapping.LDAP_GROUP_DN::get,
						S.ldapSyncGroupMapping.H3_GROUP_NAME::get));
	}

	/**
	 * Reads every setting from config. The timeouts and the member field name are converted with
	 * toString, so these settings must be present.
	 */
	public LDAPAuthenticator(Config config) throws LDAPException {
		this(S.AUTHENTICATION_LDAP_URL.get(config),
				S.AUTHENTICATION_LDAP_DN_BASE.get(config),
				S.AUTHENTICATION_LDAP_SEARCH_ATTRIBUTE.get(config),
				S.AUTHENTICATION_LDAP_SYNCHRONIZATION_GROUP_ORGANISATIONAL_UNIT.get(config),
				getLdapGroupNamesMapping(config),
				S.AUTHENTICATION_LDAP_BIND_DN.get(config),
				S.AUTHENTICATION_LDAP_BIND_PASSWORD.get(config),
				S.AUTHENTICATION_LDAP_BIND_SECURITY_AUTHENTICATION.get(config),
				S.AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE.get(config),
				S.AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE_PASSWORD.get(config),
				S.AUTHENTICATION_LDAP_BIND_TRUST_STORE.get(config),
				S.AUTHENTICATION_LDAP_BIND_TRUST_STORE_PASSWORD.get(config),
				S.AUTHENTICATION_LDAP_READ_TIMEOUT.get(config).toString(),
				S.AUTHENTICATION_LDAP_CONNECT_TIMEOUT.get(config).toString(),
				S.AUTHENTICATION_LDAP_SYNCHRONIZATION_LDAP_GROUP_MEMBER_FIELD_NAME.get(config).toString());
	}

	/**
	 * Authentication-only form: it has no group unit, an empty mapping and no member field, so
	 * getGroups always throws LDAPException on such instances.
	 */
	public LDAPAuthenticator(String serverUrl, String dnBase, String searchAttribute,
							 String bindDN, String bindPassword,
							 String bindSecurityAuthentication,
							 String bindExternalKeyStore, String bindExternalKeyStorePassword,
							 String bindTrustStore, String bindTrustStorePassword,
							 String readTimeout, String connectTimeout)
			throws LDAPException {
		this(serverUrl, dnBase, searchAttribute,
				null, Collections.emptyMap(),
				bindDN, bindPassword,
				bindSecurityAuthentication,
				bindExternalKeyStore, bindExternalKeyStorePassword,
				bindTrustStore, bindTrustStorePassword,
				readTimeout, connectTimeout, null);
	}

	public LDAPAuthenticator(String serverUrl, String dnBase, String searchAttribute,
							 String groupOrganisationalUnit,
							 Map<String, String> ldapGroupNameMapping,
							 String bindDN,
							 String bindPassword, String bindSecurityAuthentication,
							 String bindExternalKeyStore, String bindExternalKeyStorePassword,
							 String bindTrustStore, String bindTrustStorePassword,
							 String readTimeout, String connectTimeout,
							 String ldapGroupMemberFieldName) throws LDAPException {
		this.serverUrl = serverUrl;
		this.dnBase = dnBase;
		this.searchAttribute = searchAttribute;
		this.groupOrganisationalUnit = groupOrganisationalUnit;
		this.ldapGroupNameMapping = ldapGroupNameMapping;
		this.bindDN = bindDN;
		this.bindPassword = bindPassword;
		this.bindSecurityAuthentication = bindSecurityAuthentication;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.ldapGroupMemberFieldName = ldapGroupMemberFieldName;
		// Checked before the URL is first used, so a missing URL is reported as LDAPException
		// rather than as a NullPointerException at toLowerCase.
		if (this.serverUrl == null) {
			throw new LDAPException("Cannot configure the LDAP authentication mode: LDAP Server URL is missing");
		}
		log.info("ldapURL=" + this.serverUrl + " readTimeout=" + this.readTimeout + "ms connectTimeout="
				+ this.connectTimeout + "ms");
		log.info("userDnBase=" + this.dnBase);
		log.info("userSearchAttribute=" + this.searchAttribute);
		log.info("groupOrganisationalUnit=" + this.groupOrganisationalUnit);
		log.info("bindSecurityAuthentication=" + this.bindSecurityAuthentication);

		// The binding mode is only logged here; getLDAPContext applies it by adding a principal
		// and credentials when bindDN is set.
		if (bindDN != null) {
			log.info("Will authenticate to the LDAP server using a login/password based binding with bindDN='"
					+ bindDN + "'");
		} else {
			if ("EXTERNAL".equals(bindSecurityAuthentication)) {
				log.info("Will authenticate to the LDAP server using a certificate based binding");
			} else {
				log.info("Will authenticate to the LDAP server using a anonymous binding");
			}
		}

		this.useSSL = serverUrl.toLowerCase().startsWith("ldaps:") || (bindSecurityAuthentication != null
				&& bindSecurityAuthentication.equalsIgnoreCase("EXTERNAL"));

		if (this.useSSL) {
			log.info("Using SSL for LDAP authentication: Applying Key Store and Trust Store configuration");
			// Key and trust stores are set through static calls before the probe, because both
			// connection paths name the LDAPSSLSocketFactory class as their socket factory.
			LDAPSSLSocketFactory.setKeyStore(bindExternalKeyStore, bindExternalKeyStorePassword);
			LDAPSSLSocketFactory.setTrustStore(bindTrustStore, bindTrustStorePassword);
		}

		// Probe connection, opened and closed at once, only to check the URL, the bind identity
		// and the stores at construction time.
		LdapContext ctx = null;
		try {
			ctx = getLDAPContext();
		} catch (NamingException e) {
			throw new LDAPException("Can't connect to LDAP with the given configuration", e);

		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					log.error("Failed to properly");
				}
			}
		}
	}

	/**
	 * Always returns false, so callers can return its result directly. The stack trace is logged
	 * only when debug logging is on.
	 */
	private boolean authenticationFailed(String login, String reason, NamingException exception) {
		if (log.isDebugEnabled() && exception != null) {
			log.error(exception, "Authentication attempt failed for " + login + ": " + reason);
		} else {
			log.error("Authentication attempt failed for " + login + ": " + reason);
		}
		return false;
	}

	private boolean authenticationSucceeded(String login) {
		log.info("Authentication attempt succeeded for " + login);
		return true;
	}

	/**
	 * Two binds take place. getFullDN searches with the service identity, then a new context binds
	 * as the DN it found with the given password. Creating that context is the whole check.
	 */
	public boolean checkCredentials(final String login, final String password) {
		final Hashtable<String, String> env = new Hashtable<>();
		// An empty password is refused up front, because an LDAP simple bind with a name and an
		// empty password is an unauthenticated bind that servers may accept.
		if (password == null || password.isEmpty()) {
			return authenticationFailed(login, "login password is not set", null);
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_LDAPCTXFACTORY);
		env.put(Context.PROVIDER_URL, serverUrl);
		// Always simple authentication here, whatever bindSecurityAuthentication says, since the
		// user's own DN and password are sent.
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		try {
			// An unknown login surfaces as a NamingException from getFullDN and becomes a logged
			// failure rather than an exception.
			env.put(Context.SECURITY_PRINCIPAL, getFullDN(login));
		} catch (NamingException e) {
			return authenticationFailed(login, e.getExplanation(), e);
		}
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(JNDI_LDAP_READ_TIMEOUT, readTimeout);
		env.put(JNDI_LDAP_CONNECT_TIMEOUT, connectTimeout);
		if (useSSL) {
			env.put("java.naming.ldap.factory.socket", LDAPSSLSocketFactory.class.getName());
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		DirContext ldapContext = null;
		try {
			// Reaching the next line means the server accepted the bind; no lookup is made in the
			// user's context.
			ldapContext = new InitialDirContext(env);
			return authenticationSucceeded(login);
		} catch (NamingException e) {
			return authenticationFailed(login, e.getExplanation(), e);
		} finally {
			// A failure to close is only logged and does not change the result already computed.
			if (ldapContext != null) {
				try {
					ldapContext.close();
				} catch (NamingException e) {
					log.error("Failed to properly close the LDAP authentication context while validating the login "
							+ login + ": " + e.getExplanation(), e);
				}
			}
		}
	}

	/**
	 * Return a sub set of the given logins corresponding to all the LDAP users
	 * <p>
	 * The method takes a stream of user names and filter out the LDAP ones.
	 *
	 * @param logins : All login to check
	 * @return only the LDAP logins among those provided
	 */
	public String[] filterExistingLDAPUsers(Stream<String> logins) throws NamingException {

		String filter;
		SearchControls searchControls;
		NamingEnumeration<SearchResult> result = null;

		// The context is opened even for an empty stream; finally closes it on every path.
		LdapContext context = getLDAPContext();

		try {
			// Prepare the LDAP search
			searchControls = new SearchControls();
			// Only the login attribute is fetched, because it is all the loop below reads.
			searchControls.setReturningAttributes(new String[] { searchAttribute });

			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// One escaped OR term per login: for attribute uid and logins bob and a(b the filter
			// is (|(uid=bob)(uid=a\28b)). The stream is consumed here.
			filter = "(|" + logins.map(u -> "(" + searchAttribute + "=" + escapeFilterValue(u) + ")").collect(Collectors.joining("")) + ")";

			// A length of 3 means the bare "(|)" from an empty stream, so no search is sent and an
			// empty array is returned.
			if (filter.length() == 3) {
				return new String[] {};
			}

			result = context.search(dnBase, filter, searchControls);

			ArrayList<String> ldapUsers = new ArrayList<String>();

			// Get the users attributes and look for the login one
			while (result.hasMore()) {
				// Every value of the attribute is collected. A multi-valued entry therefore adds
				// each of its values, and values come back as stored in the directory, not as
				// passed in. Entries lacking the attribute are skipped.
				Attributes attributes = result.next().getAttributes();
				Attribute attribute = attributes.get(searchAttribute);
				if (null != attribute) {
					NamingEnumeration<?> userLogins = attribute.getAll();
					for (; userLogins.hasMore();) {
						String ldapLogin = userLogins.next().toString();
						ldapUsers.add(ldapLogin);
					}
				} else {
					continue;
				}
			}

			return ldapUsers.toArray(ldapUsers.toArray(new String[0]));
		} finally {
			if (result != null) {
				result.close();
			}
			// The result and the context are closed even when the search throws; a NamingException
			// from closing propagates to the caller.
			context.close();
		}
	}

	/**
	 * @return the total number of users in the LDAP server
	 * @throws NamingException
	 */
	public int countUsers() throws NamingException, LDAPException {
		// Counts every entry that has the login attribute with a paged search. Each page holds up
		// to 100 entries, and the server's cookie is sent back until it is null.
		LdapContext context = getLDAPContext();
		// specify the LDAP search filter using a dummy filter to
		// list all people
		final int pageSize = 100;
		byte[] cookie = null;
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Presence filter that matches any entry under dnBase carrying the attribute.
		String filter = "(" + searchAttribute + "=*)";
		NamingEnumeration<SearchResult> result = null;

		int availableUsers = 0;

		// Specify the search controls with the paging mechanism information
		try {
			// The control is marked critical, so a server that cannot page rejects the search.
			// With 250 matching entries the loop runs three times, counting 100, 100 and 50.
			context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, true) });
			do {
				// send request to the LDAP server
				result = context.search(dnBase, filter, searchControls);

				while (result != null && result.hasMoreElements()) {
					SearchResult searchResult = result.nextElement();
					log.debug("Count user: Found user %s", searchResult);
					availableUsers++;
				}

				// examine response controls
				Control[] controls = context.getResponseControls();
				if (controls != null) {
					for (Control control : controls) {
						if (control instanceof PagedResultsResponseControl) {
							PagedResultsResponseControl pagedResponseControl = (PagedResultsResponseControl) control;
							// A null cookie from the server means there are no more pages and ends
							// the loop.
							cookie = pagedResponseControl.getCookie();
						} else {
							log.debug("Expected to get a control with type PagedResultsResponseControl but got "
									+ control.getClass());
						}
					}
					// pass the cookie back to the server for the next page
					context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, true) });
				} else {
					log.debug("LDAP context has no response controls");
					// Without response controls the paging state is unknown, so the loop stops
					// after this page.
					cookie = null;
				}
			} while (cookie != null);
		} catch (Exception ex) {
			// Any failure, including a NamingException from the search, is rethrown as
			// LDAPException.
			throw new LDAPException("Failed to parse the LDAP response in order to get the number of users", ex);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (NamingException e) {
					log.error("Failed to properly close the NamingEnumeration while counting the number of available users", e);
				}
			}
			try {
				context.close();
			} catch (NamingException e) {
				log.error("Failed to properly close the LDAP context while counting the number of available users", e);
			}
		}
		// Zero entries is reported as unusable connection or lookup settings rather than returned
		// as a count.
		if (availableUsers == 0) {
			throw new LDAPException(
					"The configured LDAP connection and lookup parameters do not allow to find any users");
		}
		return availableUsers;
	}

	/**
	 * Search user corresponding to the login and return its LDAP group names
	 *
	 * @param login
	 * @return a not <code>null</code> list of group names
	 */
	public Set<String> getGroups(String login) throws LDAPException {

		// Checked first, so an instance without a group unit fails before any server round trip.
		if (groupOrganisationalUnit == null || groupOrganisationalUnit.isEmpty()) {
			throw new LDAPException("Cannot search for user " + login + " groups: groupOrganisationalUnit is not defined");
		}

		String userDN;
		try {
			// The DN lookup opens and closes its own context before the group search opens
			// another.
			userDN = getFullDN(login);
		} catch (NamingException e) {
			throw new LDAPException("Failed to get the DN of " + login, e);
		}
		log.debug("Searching user %s groups using DN %s", login, userDN);

		Set<String> groups = new HashSet<>();

		LdapContext context;
		try {
			context = getLDAPContext();
		} catch (NamingException e) {
			throw new LDAPException("Failed to access to the LdapContext", e);
		}

		String filter;
		SearchControls searchControls;
		NamingEnumeration<SearchResult> result = null;

		try {
			// Prepare the LDAP search
			searchControls = new SearchControls();

			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// Matches group entries whose member field equals the user's full DN, with special
			// characters escaped: cn=x(1) becomes cn=x\281\29.
			filter = "(" + ldapGroupMemberFieldName + "=" + escapeFilterValue(userDN) + ")";

			result = context.search(groupOrganisationalUnit, filter, searchControls);


			while (result.hasMore()) {
				SearchResult searchResult = result.next();
				// The key lookup is an exact string match on the DN as the server renders it, so
				// configured DNs must match its case and spacing.
				String ldapGroupName = searchResult.getNameInNamespace();
				if (ldapGroupNameMapping.containsKey(ldapGroupName)) {
					groups.add(ldapGroupNameMapping.get(ldapGroupName));
				} else {
					log.info("Ignoring LDAP group for user " + login + ": There is no group name mapping configured for " + ldapGroupName);
				}
			}
		} catch (NamingException e) {
			throw new LDAPException("Failed to access to the user " + login + " groups", e);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (NamingException e) {
					log.error("Failed to properly close the NamingEnumeration while counting the number of available users", e);
				}
			}
			try {
				context.close();
			} catch (NamingException e) {
				log.error("Failed to properly close the LDAP context while counting the number of available users", e);
			}
		}
		// Unmapped groups are dropped, so a user in no mapped group gets an empty set, never null.
		return groups;
	}

	/**
	 * Generate an LDAP context that will have access to the LDAP
	 *
	 * @return a valid LDAP context
	 * @throws NamingException When the context could not be created
	 */
	private LdapContext getLDAPContext() throws NamingException {
		// Create the connection with the bind factory if there is a certificate
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_LDAP_LDAPCTXFACTORY);
		env.put(Context.PROVIDER_URL, serverUrl);

		env.put(JNDI_LDAP_READ_TIMEOUT, readTimeout);
		env.put(JNDI_LDAP_CONNECT_TIMEOUT, connectTimeout);
		// Hashtable rejects null values, so bindSecurityAuthentication, both timeouts and, when
		// bindDN is set, bindPassword must be non-null or put throws NullPointerException.
		env.put(Context.SECURITY_AUTHENTICATION, bindSecurityAuthentication);

		if (useSSL) {
			env.put("java.naming.ldap.factory.socket", LDAPSSLSocketFactory.class.getName());
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		// Without bindDN no principal is sent, which gives an anonymous bind or, with EXTERNAL, a
		// certificate bind.
		if (bindDN != null) {
			env.put(Context.SECURITY_PRINCIPAL, bindDN);
			env.put(Context.SECURITY_CREDENTIALS, bindPassword);
		}

		// Created without request controls; countUsers sets its paging controls on the returned
		// context afterwards.
		return new InitialLdapContext(env, null);
	}

	/**
	 * Search for a login and return the full DN of the user
	 *
	 * @param login
	 * @return a String containing the full DN of the user corresponding to this
	 *         login
	 * @throws NamingException
	 */
	private String getFullDN(String login) throws NamingException {
		LdapContext ctx = getLDAPContext();
		NamingEnumeration<SearchResult> answer = null;
		try {
			SearchControls searchCtrls = new SearchControls();
			// An empty attribute list means only the entry name is needed, so no attributes are
			// transferred.
			searchCtrls.setReturningAttributes(new String[] {});
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// A single-term AND around the escaped login; a null login is concatenated as the text
			// null.
			String filter = "(&(" + searchAttribute + "=" + escapeFilterValue(login) + "))";
			answer = ctx.search(dnBase, filter, searchCtrls);

			// No match becomes a NamingException, which callers report as a failed authentication
			// or as LDAPException.
			if (!answer.hasMore()) {
				throw new NamingException("Login " + login + " not found");
			}

			// When several entries match, only the first entry's DN is used.
			String fullDN = answer.next().getNameInNamespace();
			log.debug("Found an entry for %s: fullDN=%s", login, fullDN);
			return fullDN;
		} finally {
			if (answer != null) {
				answer.close();
			}
			ctx.close();
		}
	}

	/**
	 * Escapes a value so it can be used as an assertion value inside an LDAP search filter
	 */
	private static String escapeFilterValue(String value) {
		// A null value passes through unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Each of the five special characters becomes a backslash and two hex digits, so "a*b"
		// becomes "a\2ab"; any other character is copied as is.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
