/*
 * Login, password and previous password supplied for a login or a password change.
 */
package com.dorsavia.soa;

public interface UserCredentials {

	String getLogin();
	String getPassword();
	String getOldPassword();
}
