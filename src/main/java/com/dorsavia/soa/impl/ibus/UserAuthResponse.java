/*
 * Pairs an authentication token with the authenticated user. The user field has an interface type,
 * so Jackson is told to build it as UserImpl.
 */
package com.dorsavia.soa.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.UserImpl;

public class UserAuthResponse {

	public String token;
	@JsonDeserialize(as=UserImpl.class)
	public User user;

	public UserAuthResponse(String token, User user) {
		this.token = token;
		this.user = user;
	}

	@JsonCreator
	public UserAuthResponse() {
	}

}
